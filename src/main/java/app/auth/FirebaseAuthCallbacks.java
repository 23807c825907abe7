/*
 * Callback contract for results that come back over a Binder. Each method covers one kind of
 * outcome, from plain success and failure through tokens, responses, verification ids and
 * credentials. FirebaseAuthCallbacksStub decodes incoming transactions into these calls.
 */
package app.auth;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.dd;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.pb;
import com.google.android.gms.internal.firebase_auth_api.rb;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.wb;

import model.ParcelableCredentialRequest;

public interface FirebaseAuthCallbacks extends IInterface {
  void onSuccess();

  void onTokenReceived(String token);

  void onSignInResponse(uc response, kc user);

  void onAccountInfo(wb info);

  void onProviderData(dd data);

  void onSessionExpired();

  void onErrorMessage(String message);

  void onCredentialReceived(ParcelableCredentialRequest credential);

  /**
   * Carries a status together with a credential, whereas onFailure carries the status alone.
   */
  void onCredentialStatus(Status status, ParcelableCredentialRequest credential);

  void onFailure(Status status);

  void onUserSignedIn(uc response);

  void onVerificationId(String verificationId);

  void onCancelled();

  void onUserDetails(pb details);

  void onSecondFactorResponse(rb response);
}
