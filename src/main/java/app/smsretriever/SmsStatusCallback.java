/*
 * Receives the service's Status in onResult and hands it, with the completer given at
 * construction, to l_2.a.
 */
package app.smsretriever;

import com.google.android.gms.common.api.Status;

import h5.k_2;

final class SmsStatusCallback extends StatusCallbackStub {
  private final k_2 completer;

  SmsStatusCallback(SmsRetrieverClient client, k_2 completer) {
    this.completer=completer;
  }

  public final void onResult(Status status) {
    i4.l_2.a(status, this.completer);
  }
}
