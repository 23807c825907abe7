/*
 * Adapts a ResultCallback2<Void>: success carries no value and just calls onComplete on the
 * target, while an error string is mapped through StatusMapper to onFailure. The AuthRpcClient
 * argument is not kept.
 */
package app.auth;

import com.google.android.gms.common.api.Status;

import app.auth.user.StatusMapper;

/**
 * Callback without result.
 */
final class VoidCallback implements ResultCallback2<Void> {

    private final ResultCallback3 callbackTarget;

    VoidCallback(
            AuthRpcClient parentClient, ResultCallback3 callback) {
        this.callbackTarget = callback;
    }

    @Override
    public final void onSuccess(Void x) {
        this.callbackTarget.onComplete();
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.callbackTarget.onFailure(status);
    }
}
