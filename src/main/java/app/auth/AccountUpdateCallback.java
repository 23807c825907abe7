/*
 * Receives a uc result and builds a kd request from its d0() value plus the stored display name
 * and photo URL. It hands the callback, the uc, that request and itself to
 * AuthRpcClient.requestWithToken. An error string is turned into a Status by StatusMapper and
 * reported to the same ResultCallback3, so the caller only learns of failures through onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.kd;
import com.google.android.gms.internal.firebase_auth_api.uc;

/**
 * Callback for account update.
 */
final class AccountUpdateCallback implements ResultCallback2<uc> {

    private final AuthRpcClient accountFields;
    private final String displayName;
    private final String photoUrl;
    private final ResultCallback3 callback;

    AccountUpdateCallback(AuthRpcClient accountFields, String displayName, String photoUrl, ResultCallback3 callback) {
        this.accountFields = accountFields;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(uc resp) {
        kd req = new kd();
        req.c(resp.d0())
                .e(this.displayName)
                .g(this.photoUrl);
        // Passing this as the last argument lets a later error from that call come back through
        // onError here.
        this.accountFields.requestWithToken(this.callback, resp, req, this);
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.callback.onFailure(status);
    }
}
