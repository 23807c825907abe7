/*
 * Adapts a ResultCallback2 result to ResultCallback3: success calls onCompleted, and an error
 * message is mapped to a Status and reported through onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.sc;

final class ProfileUpdateCallback2 implements ResultCallback2 {
    private final ResultCallback3 listener;

    ProfileUpdateCallback2(AuthRpcClient outer, ResultCallback3 listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        sc response = (sc) result;
        // A result that is not an sc throws ClassCastException before the listener hears anything.
        // Otherwise the listener gets onCompleted(null).
        listener.onCompleted(null);
    }

    @Override
    public final void onError(String errorMessage) {
        Status status = StatusMapper.toStatus(errorMessage);
        this.listener.onFailure(status);
    }
}
