/*
 * Turns a zd success result into a "Bearer" uc and completes sign-in through
 * AuthRpcClient.completeSignIn. Error messages become a Status for listener.onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.zd;

final class SecureTokenCallback implements ResultCallback2 {
    private final AuthRpcClient outer;
    private final ResultCallback3 listener;

    SecureTokenCallback(AuthRpcClient outer, ResultCallback3 listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        zd response = (zd) result;
        // All three uc values come straight from the response (a0(), a(), b0()). Unlike
        // TokenExchangeCallback, nothing is computed through wc.a.
        uc tokenResponse =
                new uc(
                        response.a0(),
                        response.a(),
                        response.b0(),
                        "Bearer");

        // isNewUser comes from c0() here, while user, profile and authProfile stay null.
        AuthRpcClient.completeSignIn(
                this.outer,
                tokenResponse,
                /* user= */ null,
                /* profile= */ null,
                response.c0(),
                /* authProfile= */ null,
                this.listener,
                this);
    }

    @Override
    public final void onError(String errorMessage) {
        Status status = StatusMapper.toStatus(errorMessage);
        this.listener.onFailure(status);
    }
}
