/*
 * Task reported as startMfaSignInWithPhoneNumber. The constructor packs all nine arguments into
 * one db request, and the built call sends it with requestPhoneCodeSend on each run, after
 * attaching a fresh ResultCompletionListener. There is no legacy branch. handleSuccess is empty,
 * so this class sets no result and makes no listener update of its own.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.db;

import app.credential.PhoneEnrollmentInfo;

/**
 * MfaPhoneSignTask
 */
final class MfaPhoneSignInTask extends AuthTask<Void, com.google.firebase.auth.b_2.b_3> {

    private final db mfaRequest;

    public MfaPhoneSignInTask(PhoneEnrollmentInfo phoneResponse, String phoneNumber, String mfaEnrollmentId, long millis, boolean enable, boolean instantVerify, String captchaResp, String tenantId, boolean forceResend) {
        super(8);
        // Only phoneResponse and phoneNumber go through j4.s_2 calls; the other seven arguments
        // reach db as given.
        j4.s_2.j(phoneResponse);
        j4.s_2.g(phoneNumber);

        mfaRequest = new db(phoneResponse, phoneNumber, mfaEnrollmentId, millis, enable, instantVerify, captchaResp, tenantId, forceResend);
    }

    @Override
    public final String getMethodName() {
        return "startMfaSignInWithPhoneNumber";
    }

    @Override
    public final h_2<AuthServiceClient, Void> buildApiCall() {
        return h_2.a()
                .b((client, callback) -> {
                    completionListener = new ResultCompletionListener<>(this, callback);
                    client.getService().requestPhoneCodeSend(mfaRequest, serviceCallback);
                })
                .a();
    }

    /**
     * Empty because the task's result type is Void and nothing from the reply is kept here.
     */
    @Override
    public final void handleSuccess() {

    }
}
