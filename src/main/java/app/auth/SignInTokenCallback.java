/*
 * Handles the ld response to AuthRpcClient.changeEmail's request by building a "Bearer" uc from
 * c(), a() and e() and continuing with completeSignIn. It passes itself as the error callback, so
 * an error in the lookup step also reaches this onError.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ld;
import com.google.android.gms.internal.firebase_auth_api.uc;

final class SignInTokenCallback implements ResultCallback2 {

    private final AuthRpcClient authClient;
    private final ResultCallback3 callback;

    SignInTokenCallback(AuthRpcClient authClient, ResultCallback3 callback) {
        this.authClient = authClient;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        ld response = (ld) result;
        uc token = new uc(response.c(), response.a(), Long.valueOf(response.e()), "Bearer");
        this.authClient.completeSignIn(token, null, null, Boolean.TRUE, null, this.callback, this);
    }

    @Override
    public final void onError(String error) {
        // Errors arrive as strings and are turned into a Status by StatusMapper before reaching
        // the ResultCallback3.
        Status status = StatusMapper.fromError(error);
        this.callback.onFailure(status);
    }
}
