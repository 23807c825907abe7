/*
 * Given the GMS client and a completer, calls start on the SmsRetrieverService from the client's
 * G(), passing an SmsStatusCallback that holds the completer.
 */
package app.smsretriever;

import h5.k_2;
import i4.i_2;

final class RetrieverStarter implements i_2 {
  private final SmsRetrieverClient client;

  RetrieverStarter(SmsRetrieverClient client) {
    this.client=client;
  }

  public final void a(Object client, Object completer) {
    ((SmsRetrieverService) ((SmsRetrieverGmsClient) client).G()).start(new SmsStatusCallback(this.client, (k_2) completer));
  }
}
