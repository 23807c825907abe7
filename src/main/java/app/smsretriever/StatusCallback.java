/*
 * Binder interface through which the service reports one Status to onResult.
 */
package app.smsretriever;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface StatusCallback extends IInterface {
  void onResult(Status status);
}
