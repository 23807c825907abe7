/*
 * Adapts a ResultCallback2<qd> to a ResultCallback3. Success forwards resp.a() to onSessionInfo,
 * and an error string becomes a Status through StatusMapper for onFailure; the AuthRpcClient
 * argument is not kept.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.qd;

/**
 * Passes the session info of the response to the listener.
 */
final class PhoneInfoCallback implements ResultCallback2<qd> {

    private final ResultCallback3 callback;

    PhoneInfoCallback(AuthRpcClient client, ResultCallback3 callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(qd resp) {
        this.callback.onSessionInfo(resp.a());
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.callback.onFailure(status);
    }
}
