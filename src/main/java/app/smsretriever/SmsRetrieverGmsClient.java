/*
 * Configures a client for the Play services SMS retriever service: passes 126, the settings and
 * the callbacks to its superclass, and supplies FEATURES, the service interface name, the start
 * action and a fixed number.
 */
package app.smsretriever;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import g4.c_2;
import i4.d_2;
import i4.h_2;
import j4.e_2;
import j4.i_2;

public final class SmsRetrieverGmsClient extends i_2 {
  public SmsRetrieverGmsClient(Context context, Looper looper, e_2 clientSettings, d_2 connectionCallbacks, h_2 connectionFailedListener) {
    super(context, looper, 126, clientSettings, connectionCallbacks, connectionFailedListener);
  }

  public final c_2[] B() {
    return ApiFeatures.FEATURES;
  }

  protected final String H() {
    return "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
  }

  protected final String I() {
    return "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START";
  }

  public final int j() {
    return 12451000;
  }

  /**
   * A null binder yields null; a same-process binder is returned as its local SmsRetrieverService,
   * and any other binder is wrapped in SmsRetrieverServiceProxy.
   */
  protected final IInterface y(IBinder binder) {
    if (binder==null)
      return null;

    IInterface ret=binder.queryLocalInterface("com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService");

    if (ret instanceof SmsRetrieverService)
      return (SmsRetrieverService) ret;
    else
      return new SmsRetrieverServiceProxy(binder);
  }
}
