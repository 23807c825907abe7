/*
 * t() builds an object from a new RetrieverStarter and ApiFeatures.SMS_RETRIEVE, passes it to j,
 * and returns the j_2<Void> that j gives back.
 */
package app.smsretriever;

import android.content.Context;

import d4.b_2;
import h5.j_2;

public final class SmsRetrieverClient extends b_2 {
    public SmsRetrieverClient(Context context) {
      super(context);
  }

  public final j_2<Void> t() {
    return j(com.google.android.gms.common.api.internal.h_2.a()
      .b(new RetrieverStarter(this))
      .d(ApiFeatures.SMS_RETRIEVE)
      .a());
  }
}
