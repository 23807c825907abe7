/*
 * Wraps a credential and a recaptcha token in a za request and sends it through AuthService in
 * buildTask. execute then builds a DefaultFirebaseUser from firebaseApp and credential, assigns it
 * through userHelper and sets a SignInResult around it.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.za;

import app.auth.api.model.ParcelableCredentialRequest;
import app.auth.user.DefaultFirebaseUser;
import app.auth.user.OperationResult;
import app.auth.user.SignInResult;
import app.auth.util.Validation;

final class SignInWithPhoneNumberOperation extends AuthOperation<Object, OperationResult> {
    private final za request;

    public SignInWithPhoneNumberOperation(ParcelableCredentialRequest cred, String recaptchaToken) {
        super(2);
        // Only cred is checked; recaptchaToken goes into za as given, null included.
        Validation.checkNotNull(cred);
        request = new za(cred, recaptchaToken);
    }

    @Override
    public final String getOperationName() {
        return "signInWithPhoneNumber";
    }

    @Override
    public final h_2<OperationClient, Object>
    buildTask() {
        return h_2.a()
                .b(
                        (client, completionSource) -> {
                            this.listener = new ResultCompletionListener<>(this, completionSource);
                            // Legacy mode sends only request.Z() via signInWithPhoneLegacy;
                            // otherwise the whole za goes through fetchSignInMethods.
                            if (this.legacy) {
                                client.getService().signInWithPhoneLegacy(this.request.Z(), this.callbacks);
                            } else {
                                client.getService().fetchSignInMethods(this.request, this.callbacks);
                            }
                        })
                .a();
    }

    @Override
    public final void execute() {
        DefaultFirebaseUser user = AuthApiClient.buildUser(this.firebaseApp, this.credential);
        // The same user object is passed to userHelper.assign and wrapped in the result, so both
        // refer to one instance.
        this.userHelper.assign(this.user, user);
        this.setResult(new SignInResult(user));
    }
}
