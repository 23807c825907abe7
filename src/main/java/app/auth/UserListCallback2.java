/*
 * Second step of a lookup chain. UserLookupCallback sends getUserByToken with this callback,
 * passing itself as both handler and inner callback, plus the uc it received. On success, the
 * first kc of resp.Z() is paired with that uc and given to the handler's listener.onUserLookup. A
 * null or empty list becomes onError("No users"), which the inner callback then reports.
 */
package app.auth;

import com.google.android.gms.internal.firebase_auth_api.ic;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.uc;

import java.util.List;

/**
 * Callback for user info.
 */
final class UserListCallback2 implements ResultCallback2<ic> {

    private final UserLookupCallback parentHandler;
    private final ResultCallback2 innerCallback;
    private final uc requestUser;

    UserListCallback2(
            UserLookupCallback handler,
            ResultCallback2 callback, uc user) {
        this.parentHandler = handler;
        this.innerCallback = callback;
        this.requestUser = user;
    }

    @Override
    public final void onSuccess(ic resp) {
        List<kc> users = resp.Z();
        // The null check runs first, so isEmpty is never called on null.
        if (users == null || users.isEmpty()) {
            this.innerCallback.onError("No users");
            return;
        }
        // Only the first entry is used; any others are ignored.
        this.parentHandler.listener.onUserLookup(this.requestUser, users.get(0));
    }

    @Override
    public final void onError(String err) {
        this.innerCallback.onError(err);
    }
}
