/*
 * Routes an xd success result either to the second-factor path or to outer.handleSignInResult.
 * Error messages are mapped to a Status and passed to listener.onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.rb;
import com.google.android.gms.internal.firebase_auth_api.xd;

final class ProviderCallback implements ResultCallback2 {
    private final AuthRpcClient outer;
    private final ResultCallback3 listener;

    ProviderCallback(AuthRpcClient outer, ResultCallback3 listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        xd response = (xd) result;

        // When p() is false, the whole xd, the listener and this callback go to
        // handleSignInResult. When p() is true, an rb built from o(), n() and q() is sent instead.
        if (!response.p()) {
            outer.handleSignInResult(response, listener, this);
        } else {
            listener.onSecondFactorResponse(
                    new rb(response.o(), response.n(), response.q()));
        }
    }

    @Override
    public final void onError(String errorMessage) {
        Status status = StatusMapper.toStatus(errorMessage);
        this.listener.onFailure(status);
    }
}
