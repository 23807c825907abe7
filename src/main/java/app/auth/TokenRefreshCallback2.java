/*
 * Handles an ae reply in one of two ways. When resp.h() is true, it wraps g() and f() with a null
 * third value in an rb, passes that to onPendingResult and stops, so no tokens are built.
 * Otherwise it builds a uc from c(), a(), e() and "Bearer", then calls completeSignIn with
 * Boolean.FALSE, the callback, and itself as follow-up. Errors become a Status for onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ae;
import com.google.android.gms.internal.firebase_auth_api.rb;
import com.google.android.gms.internal.firebase_auth_api.uc;

/**
 * Callback for token refresh.
 */
final class TokenRefreshCallback2 implements ResultCallback2<ae> {

    private final AuthRpcClient client;
    private final ResultCallback3 callback;

    TokenRefreshCallback2(
            AuthRpcClient client, ResultCallback3 callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(ae resp) {
        // The early return keeps completeSignIn from running for a pending result.
        if (resp.h()) {
            rb resultProto =
                    new rb(resp.g(), resp.f(), null);
            this.callback.onPendingResult(resultProto);
            return;
        }

        uc tokens = new uc(
                resp.c(), resp.a(), Long.valueOf(resp.e()), "Bearer");
        this.client.completeSignIn(
                tokens, null,
                null, Boolean.FALSE,
                null, this.callback, this);
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.callback.onFailure(status);
    }
}
