/*
 * Finishes AuthRpcClient.updateProfile once setAccountInfo responds. It makes the kd request's
 * field changes on the kc it was given, fills the kc's a0 list from the jd response, and merges
 * the response into the uc through AuthRpcClient.mergeUserInfo. It then hands both to the
 * listener. Failures go unchanged to the ErrorCallback.
 */
package app.auth;

import android.text.TextUtils;

import com.google.android.gms.internal.firebase_auth_api.ad;
import com.google.android.gms.internal.firebase_auth_api.jd;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.kd;
import com.google.android.gms.internal.firebase_auth_api.uc;

import encoding.ByteEncoder;

import java.util.ArrayList;
import java.util.List;

final class ProfileUpdateCallback implements ResultCallback2 {

    private final AuthRpcClient authClient;
    private final kd request;
    private final kc userBuilder;
    private final ResultCallback3 listener;
    private final uc user;
    private final ErrorCallback errorCallback;

    ProfileUpdateCallback(AuthRpcClient authClient, kd request, kc userBuilder, ResultCallback3 listener, uc user, ErrorCallback errorCallback) {
        this.authClient = authClient;
        this.request = request;
        this.userBuilder = userBuilder;
        this.listener = listener;
        this.user = user;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void onSuccess(Object result) {

        jd response = (jd) result;
        // For each of EMAIL, DISPLAY_NAME and PHOTO_URL, a true b(name) clears the field with null
        // and wins over any new value; otherwise a non-null value is copied and a null one leaves
        // the kc untouched.
        if (request.b("EMAIL")) {
            userBuilder.Z(null);
        } else if (request.d() != null) {
            userBuilder.Z(request.d());
        }

        if (request.b("DISPLAY_NAME")) {
            userBuilder.e0(null);
        } else if (request.h() != null) {
            userBuilder.e0(request.h());
        }

        if (request.b("PHOTO_URL")) {
            userBuilder.g0(null);
        } else if (request.j() != null) {
            userBuilder.g0(request.j());
        }

        if (!TextUtils.isEmpty(request.f())) {
            userBuilder.i0(ByteEncoder.encode("redacted".getBytes()));
        }

        List<ad> entries = response.g();
        // A null list becomes an empty ArrayList, so a0 never receives null.
        List<ad> arrayList = entries == null ? new ArrayList<>() : entries;
        userBuilder.a0(arrayList);
        // Runs after all kc changes, so the listener receives the updated kc together with the
        // merged uc.
        uc token = AuthRpcClient.mergeUserInfo(user, response);
        listener.onUserUpdated(token, userBuilder);
    }

    @Override
    public final void onError(String error) {
        errorCallback.onError(error);
    }
}
