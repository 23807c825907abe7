/*
 * Task reported as linkPhoneAuthCredential. It keeps the phone credential and, at run time, sends
 * it with currentUser's access token. It uses signInWithPhoneCredentialLegacy in legacyMode, and
 * otherwise sendPhoneVerificationCode with both wrapped in a ca_2. On success it builds a
 * DefaultFirebaseUser, notifies the listener with tokenResponse, then sets a UserAuthResult.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.ca_2;

import app.auth.user.DefaultFirebaseUser;
import app.auth.user.UserAuthResult;
import app.auth.user.UserUpdateListener;
import app.credential.ParcelableCredentialRequest;

/**
 * Link PhoneAuth credential Task.
 */
final class LinkPhoneCredentialTask extends AuthTask<Object, UserUpdateListener> {

    private final ParcelableCredentialRequest phoneCredential;

    public LinkPhoneCredentialTask(ParcelableCredentialRequest phoneCredential) {
        super(2);
        // Keeps the value returned by j4.s_2.k, which also receives the message text.
        this.phoneCredential = j4.s_2.k(phoneCredential, "credential cannot be null");
    }

    @Override
    public final String getMethodName() {
        return "linkPhoneAuthCredential";
    }

    @Override
    public final h_2<AuthServiceClient, Object> buildApiCall() {

        return h_2.a().b((client, callback) -> {
            completionListener = new ResultCompletionListener<>(this, callback);

            // Neither branch has braces, so each is a single statement; adding a line to either
            // branch needs braces.
            if (this.legacyMode)
                client.getService().signInWithPhoneCredentialLegacy(currentUser.getAccessToken(), phoneCredential, serviceCallback);
            else
                client.getService().sendPhoneVerificationCode(new ca_2(currentUser.getAccessToken(), phoneCredential), serviceCallback);

        }).a();
    }

    @Override
    public final void handleSuccess() {
        DefaultFirebaseUser user =
                AuthApiClient.createUser(app, accountInfo);
        // Order matches the other link tasks: the listener first, then setResult.
        listener.onUserUpdated(tokenResponse, user);
        setResult(new UserAuthResult(user));
    }
}
