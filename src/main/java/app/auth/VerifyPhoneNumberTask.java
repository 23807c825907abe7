/*
 * Task reported as verifyPhoneNumber. The constructor wraps an fd request in an la_2 once. The
 * built call sends its Z() form through updateEmailLegacyRequest in legacyMode, or the la_2 itself
 * through verifyPasswordResetCode otherwise. A fresh ResultCompletionListener is attached each
 * time the call runs. handleSuccess is empty, so this class produces no result of its own.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.fd;
import com.google.android.gms.internal.firebase_auth_api.la_2;

/**
 * Verify phone number task.
 */
final class VerifyPhoneNumberTask
        extends AuthTask<Void, com.google.firebase.auth.b_2.b_3> {

    private final la_2 verifyRequest;

    public VerifyPhoneNumberTask(fd verifyRequest) {
        super(8);
        // The j4.s_2.j call comes before the wrap, so la_2 receives the request only after that
        // call returns.
        j4.s_2.j(verifyRequest);
        this.verifyRequest = new la_2(verifyRequest);
    }

    @Override
    public final String getMethodName() {
        return "verifyPhoneNumber";
    }

    @Override
    public final h_2<AuthServiceClient, Void> buildApiCall() {
        return h_2.a()
                .b((client, callback) -> {
                    completionListener = new ResultCompletionListener<>(this, callback);
                    if (this.legacyMode) {
                        client.getService().updateEmailLegacyRequest(this.verifyRequest.Z(), serviceCallback);
                    } else {
                        client.getService().verifyPasswordResetCode(this.verifyRequest, serviceCallback);
                    }
                })
                .a();
    }

    @Override
    public final void handleSuccess() {

    }
}
