/*
 * Completes sign-in from an ee response using the AuthRpcClient and the callback held in a
 * SignInContext. Every failure, whether from an empty value or an error message, reaches that same
 * context callback as a mapped Status.
 */
package app.auth;

import android.text.TextUtils;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ee;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.wc;

/** Builds a bearer token from the response and completes sign-in with it. */
final class RefreshTokenCallback implements ResultCallback2 {
    private final SignInContext request;

    RefreshTokenCallback(SignInContext request) {
        this.request = request;
    }

    @Override
    public final void onSuccess(Object result) {
        ee response = (ee) result;
        if (TextUtils.isEmpty(response.a())
                || TextUtils.isEmpty(response.c())) {
            // Without both tokens the request fails with INTERNAL_SUCCESS_SIGN_OUT.
            request.callback.onFailure(StatusMapper.toStatus("INTERNAL_SUCCESS_SIGN_OUT"));
            // Returning here keeps an empty a() out of wc.a and keeps completeSignIn from running
            // after onFailure. For example, a non-empty c() with an empty a() still fails, since
            // either empty value is enough.
            return;
        }

        // The third uc value is derived from a() through wc.a rather than read from the response.
        long expiration = wc.a(response.a());
        uc tokenResponse =
                new uc(response.c(), response.a(), expiration, "Bearer");

        AuthRpcClient.completeSignIn(
                this.request.client,
                tokenResponse,
                /* user= */ null,
                /* profile= */ null,
                /* isNewUser= */ false,
                /* authProfile= */ null,
                this.request.callback,
                this);
    }

    @Override
    public final void onError(String errorMessage) {
        Status status = StatusMapper.toStatus(errorMessage);
        this.request.callback.onFailure(status);
    }
}
