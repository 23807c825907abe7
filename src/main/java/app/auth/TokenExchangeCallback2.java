/*
 * Takes a uc result, puts its d0() value into a yb request, and sends it through
 * client.transport.sendEmailVerification. An EmailVerificationSentCallback receives this instance
 * in both of its argument positions. Errors map to a Status for onFailure. The callback field is
 * package-visible, unlike client.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.yb;

/**
 * Requests an email verification for the user of the response.
 */
final class TokenExchangeCallback2 implements ResultCallback2<uc> {

    private final AuthRpcClient client;
    final ResultCallback3 callback;

    TokenExchangeCallback2(
            AuthRpcClient client, ResultCallback3 callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(uc resp) {
        String localId = resp.d0();
        yb req = new yb(localId);
        this.client.transport.sendEmailVerification(
                req, new EmailVerificationSentCallback(this, this));
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.callback.onFailure(status);
    }
}
