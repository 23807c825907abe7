/*
 * First step of a lookup chain. On a uc result it builds a jc from d0() and calls
 * client.transport.getUserByToken with a UserListCallback2 that carries this callback and the
 * original uc. The listener field is package-visible because UserListCallback2 reads it through
 * its handler. Errors from either step end in onError here and become a Status for onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.jc;
import com.google.android.gms.internal.firebase_auth_api.uc;

/**
 * UserLookup callback.
 */
final class UserLookupCallback implements ResultCallback2<uc> {

    private final AuthRpcClient client;

    final ResultCallback3 listener;

    UserLookupCallback(AuthRpcClient client, ResultCallback3 listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(uc resp) {
        String localId = resp.d0();
        jc req = new jc(localId);
        // This instance is passed twice, as the handler whose listener gets the lookup and as the
        // callback for errors.
        client.transport.getUserByToken(
                req, new UserListCallback2(this, this, resp));
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.listener.onFailure(status);
    }
}
