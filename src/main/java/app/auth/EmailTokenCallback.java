/*
 * Handles an ac success result in one of two ways: it either forwards a second-factor rb to the
 * listener, or builds a "Bearer" uc and finishes through AuthRpcClient.completeSignIn. Error
 * messages become a Status via StatusMapper and go to listener.onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ac;
import com.google.android.gms.internal.firebase_auth_api.rb;
import com.google.android.gms.internal.firebase_auth_api.uc;

final class EmailTokenCallback implements ResultCallback2 {
    private final AuthRpcClient outer;
    private final ResultCallback3 listener;

    EmailTokenCallback(AuthRpcClient outer, ResultCallback3 listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        ac response = (ac) result;
        // When i() is true, no uc is built and completeSignIn is not called. The rb carries h()
        // and g() with a null third argument.
        if (response.i()) {
            this.listener.onSecondFactorResponse(new rb(response.h(), response.g(), /* mfaProvider= */ null));
        } else {
            // isNewUser is taken from e(), and this instance is passed last to completeSignIn.
            uc tokenResponse = new uc(response.c(), response.a(), response.f(), "Bearer");
            AuthRpcClient.completeSignIn(
                    outer,
                    /* tokenResponse= */ tokenResponse,
                    /* user= */ null,
                    /* profile= */ null,
                    /* isNewUser= */ response.e(),
                    /* authProfile= */ null,
                    this.listener,
                    this);
        }
    }

    @Override
    public final void onError(String errorMessage) {
        Status status = StatusMapper.toStatus(errorMessage);
        this.listener.onFailure(status);
    }
}
