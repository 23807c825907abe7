/*
 * Task reported as linkFederatedCredential. The constructor turns the credential into a vd once,
 * through CredentialRequestFactory.create with a null second argument. At run time legacyMode
 * picks updatePhoneNumberLegacy, given the access token and request separately, or
 * sendVerificationEmailRequest with both wrapped in an aa_2. handleSuccess builds the user from
 * app and accountInfo, informs the listener, and sets a UserAuthResult.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.aa_2;
import com.google.android.gms.internal.firebase_auth_api.vd;

import app.auth.user.CredentialRequestFactory;
import app.auth.user.DefaultFirebaseUser;
import app.auth.user.UserAuthResult;
import app.auth.user.UserUpdateListener;
import app.credential.BaseCredential;

/**
 * Link federated credential task.
 */
final class LinkFederatedTask extends AuthTask<Object, UserUpdateListener> {

    public LinkFederatedTask(BaseCredential credential) {
        super(2);

        j4.s_2.k(credential, "credential cannot be null");
        // Built once here, so every run of the call reuses the same request object.
        federatedRequest = CredentialRequestFactory.create(credential, null);
    }

    private final vd federatedRequest;

    @Override
    public final String getMethodName() {
        return "linkFederatedCredential";
    }

    @Override
    public final h_2<AuthServiceClient, Object> buildApiCall() {
        return h_2.a().b((client, callback) -> {
            completionListener = new ResultCompletionListener<>(this, callback);
            if (this.legacyMode) {
                // The access token comes from currentUser at execution time, for both branches.
                client.getService().updatePhoneNumberLegacy(currentUser.getAccessToken(), federatedRequest, serviceCallback);
            } else {
                client.getService().sendVerificationEmailRequest(new aa_2(currentUser.getAccessToken(), federatedRequest), serviceCallback);
            }
        }).a();
    }

    @Override
    public final void handleSuccess() {
        DefaultFirebaseUser user = AuthApiClient.createUser(app, accountInfo);
        // Listener notification comes before setResult, in the same order as the other link tasks.
        listener.onUserUpdated(tokenResponse, user);
        setResult(new UserAuthResult(user));
    }
}
