/*
 * Turns an ec success result into a "Bearer" uc and completes sign-in with isNewUser false. Error
 * messages are mapped to a Status and passed to listener.onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ec;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.wc;

/** Builds a bearer token from the response and completes sign-in with it. */
final class TokenExchangeCallback implements ResultCallback2 {
    private final AuthRpcClient outer;
    private final ResultCallback3 listener;

    TokenExchangeCallback(AuthRpcClient outer, ResultCallback3 listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        ec response = (ec) result;
        // The third uc value is computed by wc.a from a(), which is also passed as the second uc
        // argument.
        long expiration = wc.a(response.a());
        uc tokenResponse =
                new uc(response.c(), response.a(), expiration, "Bearer");

        // user, profile and authProfile stay null, and this callback is passed last.
        AuthRpcClient.completeSignIn(
                this.outer,
                tokenResponse,
                /* user= */ null,
                /* profile= */ null,
                /* isNewUser= */ false,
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
