/*
 * Sends a refresh token to AuthService. The constructor checks the token and wraps it in a u9_2.
 * buildTask sends it through one of two service calls chosen by the legacy flag. execute then
 * records the token on user and sets a result built from user.d0().
 */
package app.auth;

import android.text.TextUtils;

import app.auth.api.model.AccessTokenResponse;
import app.auth.user.OperationResult;
import app.auth.user.ResultFactory;
import app.auth.util.Validation;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.u9_2;

/** Operation to get an access token with a refresh token. */
final class GetAccessTokenOperation extends AuthOperation<AccessTokenResponse, OperationResult> {
    private final u9_2 request;

    public GetAccessTokenOperation(String refreshToken) {
        super(1);
        Validation.checkNotEmpty(refreshToken, "refresh token cannot be null");
        request = new u9_2(refreshToken);
    }

    @Override
    public final String getOperationName() {
        return "getAccessToken";
    }

    @Override
    public final h_2<OperationClient, AccessTokenResponse>
    buildTask() {
        return h_2.a()
                .b(
                        (client, completionSource) -> {
                            // A new ResultCompletionListener, bound to this run's
                            // completionSource, is stored before the service call is made, so each
                            // run replaces the previous listener.
                            this.listener = new ResultCompletionListener<>(this, completionSource);
                            if (this.legacy) {
                                client.getService().getAccountInfoLegacy(this.request.a(), this.callbacks);
                            } else {
                                client.getService().refreshToken(this.request, this.callbacks);
                            }
                        })
                .a();
    }

    @Override
    public final void execute() {
        // TextUtils.isEmpty is true for both null and "", so b0 runs only when a0() has no value.
        // A non-empty a0() is kept as it is.
        if (TextUtils.isEmpty(this.user.a0())) {
            this.user.b0(this.request.a());
        }
        this.userHelper.assign(this.user, this.context);
        this.setResult(ResultFactory.create(this.user.d0()));
    }
}
