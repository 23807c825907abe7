/*
 * Sends a ParcelableActionRequest to the auth service, wrapped in an xa, as the operation named
 * "sendSignInLinkToEmail". Its executeOperation converts the stored credential key into an
 * AuthUser, reports it to the sign-in listener and sets a SignInResult.
 */
package app.auth;

import app.auth.model.ParcelableActionRequest;
import app.auth.user.AuthStateCallback;
import app.auth.user.AuthUser;
import app.auth.user.SignInResult;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.firebase_auth_api.xa;

import common.Checks;

final class SendSignInLinkCall extends AuthOperation<Object, AuthStateCallback> {

    private final xa request;

    public SendSignInLinkCall(ParcelableActionRequest credential) {
        super(2);
        Checks.checkNotNull(credential, "credential cannot be null");
        xa linkRequest = new xa(credential);
        this.request = linkRequest;
    }

    @Override
    public final String getOperationName() {
        return "sendSignInLinkToEmail";
    }

    @Override
    public final TaskApiCall<AuthServiceConnection, Object> createCall() {
        return TaskApiCall.<AuthServiceConnection, Object>builder().run((connection, completionSource) -> {
            // Installed before the service call, so the completion listener is in place before any
            // response; ResultCompletionListener reads this operation's credential and authData on
            // failure.
            super.completionListener = new ResultCompletionListener<>(this, completionSource);
            boolean legacy = super.legacy;
            AuthService service = connection.getService();
            // The legacy flag selects the deprecated method, which receives the unwrapped
            // ParcelableActionRequest from Z() rather than the xa.
            if (legacy) {
                service.signInWithCredentialLegacy(this.request.Z(), this.callback);
            } else {
                service.sendSignInLink(this.request, this.callback);
            }

        }).build();
    }

    @Override
    public final void executeOperation() {
        // The user is built from firebaseApp and credentialKey, reported to signInListener, and
        // only then set as the result.
        AuthUser user = UserConverter.toUser(firebaseApp, credentialKey);
        signInListener.onSignedIn(authApp, user);
        setResult(new SignInResult(user));
    }
}
