/*
 * Forwards a dd reply unchanged to onVerifyPhoneResponse on the ResultCallback3, and maps an error
 * string through StatusMapper to onFailure. The AuthRpcClient argument is not kept.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.dd;

/**
 * Passes the phone verification response to the listener.
 */
final class ProfileUpdateCallback3 implements ResultCallback2<dd> {

    private final ResultCallback3 callback;

    ProfileUpdateCallback3(
            AuthRpcClient client, ResultCallback3 callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(dd resp) {
        this.callback.onVerifyPhoneResponse(resp);
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.callback.onFailure(status);
    }
}
