/*
 * Task reported as linkEmailAuthCredential. buildApiCall returns a call that, each time it runs
 * with a client, attaches a ResultCompletionListener to that call's callback. It then sends an xa
 * built from the credential and currentUser through the service. legacyMode chooses
 * signInWithCredentialLegacy, fed emailRequest.Z(), or sendSignInLink with the xa itself.
 * handleSuccess turns app and accountInfo into a DefaultFirebaseUser, notifies the listener, then
 * sets a UserAuthResult.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.xa;

import app.auth.user.DefaultFirebaseUser;
import app.auth.user.UserAuthResult;
import app.auth.user.UserUpdateListener;
import app.credential.ParcelableActionRequest;

/**
 * LinkEmailAuth credential Task.
 */
final class LinkEmailCredentialTask extends AuthTask<Object, UserUpdateListener> {

    private final ParcelableActionRequest emailCredential;

    public LinkEmailCredentialTask(ParcelableActionRequest emailCredential) {
        super(2);

        // Stores the value j4.s_2.k returns, with the given message.
        this.emailCredential = j4.s_2.k(emailCredential, "credential cannot be null");
    }

    @Override
    public final String getMethodName() {
        return "linkEmailAuthCredential";
    }

    @Override
    public final h_2<AuthServiceClient, Object> buildApiCall() {

        return h_2.a()
                .b((client, callback) -> {
                    completionListener = new ResultCompletionListener<>(this, callback);
                    // currentUser is read when the call runs, not when the task is built, so it
                    // reflects whatever user is set before execution.
                    xa emailRequest = new xa(emailCredential.forUser(currentUser));
                    if (this.legacyMode) {
                        client.getService().signInWithCredentialLegacy(emailRequest.Z(), serviceCallback);
                    } else {
                        client.getService().sendSignInLink(emailRequest, serviceCallback);
                    }
                }).a();
    }

    @Override
    public final void handleSuccess() {
        DefaultFirebaseUser user =
                AuthApiClient.createUser(app, accountInfo);
        // The listener gets tokenResponse and the new user before setResult is called.
        listener.onUserUpdated(tokenResponse, user);
        setResult(new UserAuthResult(user));
    }
}
