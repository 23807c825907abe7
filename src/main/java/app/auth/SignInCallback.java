/*
 * Converts a cc reply into a uc whose expiry is computed by wc.a from resp.a() instead of being
 * read from the reply. It then calls completeSignIn on parent.outer with parent.listener and
 * itself as the follow-up callback. The outer client and listener are reached through the parent
 * TokenRefreshCallback rather than held here. Errors become a Status for
 * parent.listener.onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.cc;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.wc;

/**
 * Callback after signing in.
 */
final class SignInCallback implements ResultCallback2<cc> {

    private final TokenRefreshCallback parent;

    SignInCallback(TokenRefreshCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void onSuccess(cc resp) {
        long expiresIn = wc.a(resp.a());
        uc tokens = new uc(
                resp.c(), resp.a(), Long.valueOf(expiresIn), "Bearer");
        // Passing this routes any later error back through onError here, and on to
        // parent.listener.
        this.parent.outer.completeSignIn(
                tokens, null,
                null, Boolean.FALSE,
                null, this.parent.listener, this);
    }

    @Override
    public final void onError(String err) {
        com.google.android.gms.common.api.Status status =
                StatusMapper.toStatus(err);
        this.parent.listener.onFailure(status);
    }
}
