/*
 * Operation for email and password sign-in. The constructor packs email, password and captcha
 * response into one va, buildRequest sends it to the AuthService, and executeCall builds the
 * result from the stored response.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.va;

import app.auth.user.AuthResult;
import app.auth.user.AuthResultImpl;
import app.auth.user.DefaultFirebaseUser;

import common.Preconditions;

final class EmailPasswordSignInTask extends AuthOperation<Object, AuthResult> {
  private final va credential;

  public EmailPasswordSignInTask(String email, String password, String captchaResponse) {
    super(2);
    Preconditions.checkNotEmpty(email, "email cannot be null or empty");
    Preconditions.checkNotEmpty(password, "password cannot be null or empty");
    credential =
        new va(
            email,
            password,
            captchaResponse);
  }

  @Override
  public final String getMethodName() {
    return "signInWithEmailAndPassword";
  }

  @Override
  public final h_2<AuthClient, Object> buildRequest() {
    return h_2.a()
        .b(
            (client, consumer) -> {
              // A new ResultCompletionListener wrapping this operation and the consumer is stored
              // before the service call. The legacy flag picks signInWithEmailLinkLegacy, which
              // gets only a() and Z() of the credential; otherwise the whole credential goes to
              // reauthenticateWithCredential.
              completionListener = new app.auth.ResultCompletionListener<>(this, consumer);
              boolean legacy = this.legacy;
              AuthService authService = client.getService();
              if (legacy) {
                authService.signInWithEmailLinkLegacy(
                    this.credential.a(), this.credential.Z(), this.callback);
              } else {
                authService.reauthenticateWithCredential(this.credential, this.callback);
              }
            })
        .a();
  }

  @Override
  public final void executeCall() {
    // The user is built first so that tokenStore can attach authToken to it before the
    // AuthResultImpl is set.
    DefaultFirebaseUser user = AuthApiClient.buildUser(this.firebaseApp, this.response);
    this.tokenStore.attach(this.authToken, user);
    this.setResult(new AuthResultImpl(user));
  }
}
