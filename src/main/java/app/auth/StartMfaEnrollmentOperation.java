/*
 * Packs the API key from AppInfo, a phone number and the remaining constructor arguments into a bb
 * request. buildTask sends that request through AuthService.deleteUserProfile, and execute does no
 * further work.
 */
package app.auth;

import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.internal.firebase_auth_api.bb;

import app.auth.user.AppInfo;
import app.auth.user.OperationResult;
import app.auth.util.Validation;

/** Operation to start Mfa enrollment. */
final class StartMfaEnrollmentOperation extends AuthOperation<Void, OperationResult> {
    private final bb request;

    public StartMfaEnrollmentOperation(
            AppInfo appInfo,
            String phoneNumber,
            String recaptchaToken,
            long androidTimeOutInMillis,
            boolean isAppVerification,
            boolean usePublicAPI,
            String phoneNumberVal,
            String deviceValue,
            boolean extraFlag) {
        super(8);
        // Only appInfo and phoneNumber are checked; the other strings and flags go into bb as
        // given, null included.
        Validation.checkNotNull(appInfo);
        Validation.checkNotEmpty(phoneNumber);

        // bb takes all nine values by position, five of them String and three boolean, so a
        // swapped argument would still compile.
        this.request =
                new bb(
                        appInfo.getApiKey(),
                        phoneNumber,
                        recaptchaToken,
                        androidTimeOutInMillis,
                        isAppVerification,
                        usePublicAPI,
                        phoneNumberVal,
                        deviceValue,
                        extraFlag);
    }

    @Override
    public final String getOperationName() {
        return "startMfaEnrollmentWithPhoneNumber";
    }

    @Override
    public final h_2<OperationClient, Void>
    buildTask() {
        return h_2.a()
                .b(
                        (client, completionSource) -> {
                            // There is no legacy branch: every run makes the same service call
                            // with the bb request.
                            this.listener = new ResultCompletionListener<>(this, completionSource);
                            client.getService().deleteUserProfile(this.request, this.callbacks);
                        })
                .a();
    }

    @Override
    public final void execute() {}
}
