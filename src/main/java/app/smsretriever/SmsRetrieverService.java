/*
 * Binder interface with one call, start, taking the callback that receives a Status.
 */
package app.smsretriever;

import android.os.IInterface;

public interface SmsRetrieverService extends IInterface {
  void start(StatusCallback callback);
}
