/*
 * Chains two steps. On success it reads d0() from the uc result, passes it to the stored dc's b
 * method, then submits that dc through outer.transport with a SignInCallback wrapping this
 * instance. Errors go to listener.onFailure as a mapped Status.
 */
package app.auth;

import android.content.Context;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.dc;
import com.google.android.gms.internal.firebase_auth_api.uc;

/** Sets the token from the response on the request and submits the request. */
final class TokenRefreshCallback implements ResultCallback2 {
    /**
     * outer and listener are package-visible rather than private, and the SignInCallback built in
     * onSuccess receives this instance.
     */
    final AuthRpcClient outer;
    private final dc tokenService;
    private final android.content.Context context;
    final ResultCallback3 listener;

    TokenRefreshCallback(AuthRpcClient outer, dc tokenService, android.content.Context context, ResultCallback3 listener) {
        this.outer = outer;
        this.tokenService = tokenService;
        this.context = null;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        uc tokenResponse = (uc) result;

        // b runs before submit, so the submitted dc already holds d0() of this result.
        tokenService.b(tokenResponse.d0());

        outer.transport.submit(
                /* fragment= */ null, tokenService, new SignInCallback(this));
    }

    @Override
    public final void onError(String errorMessage) {
        Status status = StatusMapper.toStatus(errorMessage);
        this.listener.onFailure(status);
    }
}
