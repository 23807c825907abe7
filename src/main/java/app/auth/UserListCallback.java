/*
 * Takes the Z() list of an ic result and passes only its first kc, with the stored uc, kd request
 * and both callbacks, to outer.updateProfile. A null or empty list and any error message go to the
 * ErrorCallback listener.
 */
package app.auth;

import com.google.android.gms.internal.firebase_auth_api.ic;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.kd;
import com.google.android.gms.internal.firebase_auth_api.uc;

import java.util.List;

/** Passes the first user of the response on, or reports "No users" when there is none. */
final class UserListCallback implements ResultCallback2 {
    private final AuthRpcClient outer;
    private final ErrorCallback listener;
    private final ResultCallback3 resultCallback;
    private final uc user;
    private final kd request;

    UserListCallback(
            AuthRpcClient outer,
            ErrorCallback listener,
            ResultCallback3 resultCallback,
            uc user,
            kd request) {
        this.outer = outer;
        this.listener = listener;
        this.resultCallback = resultCallback;
        this.user = user;
        this.request = request;
    }

    @Override
    public final void onSuccess(Object result) {
        ic response = (ic) result;
        List<kc> users = response.Z();
        // Both a null and an empty list end here with "No users", and the return keeps
        // users.get(0) from running on an empty list.
        if (users == null || users.isEmpty()) {
            this.listener.onError("No users");
            return;
        }

        this.outer.updateProfile(this.resultCallback, this.user, users.get(0), this.request, this.listener);
    }

    @Override
    public final void onError(String errorMessage) {
        // The message is forwarded as it is, without StatusMapper, unlike the other
        // ResultCallback2 classes in this package.
        this.listener.onError(errorMessage);
    }
}
