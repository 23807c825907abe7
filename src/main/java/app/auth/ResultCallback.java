/*
 * Forwards a wb success result unchanged to listener.onAccountInfo, and turns an error message
 * into a Status for listener.onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.wb;

final class ResultCallback implements ResultCallback2 {
    private final ResultCallback3 listener;

    ResultCallback(AuthRpcClient outer, ResultCallback3 listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        // A result that is not a wb fails the cast with ClassCastException before the listener is
        // called.
        wb response = (wb) result;
        listener.onAccountInfo(response);
    }

    @Override
    public final void onError(String errorMessage) {
        Status status = StatusMapper.toStatus(errorMessage);
        this.listener.onFailure(status);
    }
}
