/*
 * Declares the remote operations of an auth service as an Android IInterface, so an implementation
 * must also supply asBinder(). Every method returns void and reports its outcome through the
 * FirebaseAuthCallbacks argument, so callers wait on that object rather than on the call. Methods
 * taking typed request objects sit beside @Deprecated methods that take plain strings or the
 * app.auth.model parcelables. SendSignInLinkCall shows a run-time choice between the two kinds,
 * made from its legacy flag.
 */
package app.auth;

import android.os.IInterface;

import app.auth.model.ParcelableActionRequest;
import app.auth.model.ParcelableAuthRequest;
import app.auth.model.ParcelableCredentialRequest;
import app.auth.model.ParcelableRequest;

import com.google.android.gms.internal.firebase_auth_api.aa_2;
import com.google.android.gms.internal.firebase_auth_api.b9_2;
import com.google.android.gms.internal.firebase_auth_api.bb;
import com.google.android.gms.internal.firebase_auth_api.ca_2;
import com.google.android.gms.internal.firebase_auth_api.d9_2;
import com.google.android.gms.internal.firebase_auth_api.db;
import com.google.android.gms.internal.firebase_auth_api.ea_2;
import com.google.android.gms.internal.firebase_auth_api.f9_2;
import com.google.android.gms.internal.firebase_auth_api.fb;
import com.google.android.gms.internal.firebase_auth_api.fd;
import com.google.android.gms.internal.firebase_auth_api.ga_2;
import com.google.android.gms.internal.firebase_auth_api.h9_2;
import com.google.android.gms.internal.firebase_auth_api.hb;
import com.google.android.gms.internal.firebase_auth_api.ia_2;
import com.google.android.gms.internal.firebase_auth_api.jb;
import com.google.android.gms.internal.firebase_auth_api.k9_2;
import com.google.android.gms.internal.firebase_auth_api.la_2;
import com.google.android.gms.internal.firebase_auth_api.lb;
import com.google.android.gms.internal.firebase_auth_api.m9_2;
import com.google.android.gms.internal.firebase_auth_api.na_2;
import com.google.android.gms.internal.firebase_auth_api.nb;
import com.google.android.gms.internal.firebase_auth_api.o9_2;
import com.google.android.gms.internal.firebase_auth_api.pa;
import com.google.android.gms.internal.firebase_auth_api.q9_2;
import com.google.android.gms.internal.firebase_auth_api.ra;
import com.google.android.gms.internal.firebase_auth_api.s9_2;
import com.google.android.gms.internal.firebase_auth_api.ta;
import com.google.android.gms.internal.firebase_auth_api.u9_2;
import com.google.android.gms.internal.firebase_auth_api.va;
import com.google.android.gms.internal.firebase_auth_api.vd;
import com.google.android.gms.internal.firebase_auth_api.w9_2;
import com.google.android.gms.internal.firebase_auth_api.xa;
import com.google.android.gms.internal.firebase_auth_api.y9_2;
import com.google.android.gms.internal.firebase_auth_api.za;

public interface AuthService extends IInterface {

    void fetchSignInMethods(za request, FirebaseAuthCallbacks callbacks);

    /**
     * Deprecated form taking a raw string and a ParcelableCredentialRequest instead of a single
     * request object.
     */
    @Deprecated
    void signInWithPhoneCredentialLegacy(String value, ParcelableCredentialRequest request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void signInWithEmailLegacy(String value, String otherValue, FirebaseAuthCallbacks callbacks);

    void createEmailUser(q9_2 request, FirebaseAuthCallbacks callbacks);

    void createPasswordUser(d9_2 request, FirebaseAuthCallbacks callbacks);

    void getRecaptchaSiteKey(ta request, FirebaseAuthCallbacks callbacks);

    void deleteAccount(k9_2 request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void getAccountInfoLegacy(String value, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void signInWithPhoneLegacy(ParcelableCredentialRequest request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void linkWithProviderLegacy(String value, ParcelableRequest request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void updateEmailLegacy(String value, String otherValue, FirebaseAuthCallbacks callbacks);

    void verifyPhoneNumberCode(ga_2 request, FirebaseAuthCallbacks callbacks);

    void sendVerificationEmailRequest(aa_2 request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void fetchProvidersLegacy(String value, FirebaseAuthCallbacks callbacks);

    void confirmEmailLink(jb request, FirebaseAuthCallbacks callbacks);

    void requestPhoneCodeSend(db request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void resetPasswordLegacy(String value, String otherValue, FirebaseAuthCallbacks callbacks);

    void verifyCustomToken(na_2 request, FirebaseAuthCallbacks callbacks);

    /**
     * Not deprecated although it takes a bare string rather than a request object;
     * getPasswordPolicy follows the same shape.
     */
    void sendPasswordResetCode(String value, FirebaseAuthCallbacks callbacks);

    void updateProfile(u9_2 request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void linkWithEmailLegacy(String value, ParcelableAuthRequest request, FirebaseAuthCallbacks callbacks);

    void setAccountLanguage(b9_2 request, FirebaseAuthCallbacks callbacks);

    /**
     * SendSignInLinkCall calls this with the xa it built from a ParcelableActionRequest when its
     * legacy flag is false.
     */
    void sendSignInLink(xa request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void unlinkProviderLegacy(String value, String otherValue, FirebaseAuthCallbacks callbacks);

    void signInWithAssertion(hb request, FirebaseAuthCallbacks callbacks);

    /**
     * Takes a vd plus a leading string; verifyPhoneLegacy below takes the vd alone.
     */
    @Deprecated
    void updatePhoneNumberLegacy(String value, vd request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void verifyPhoneLegacy(vd request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void deleteLegacyAccount(String value, FirebaseAuthCallbacks callbacks);

    void getOobConfirmationCode(ea_2 request, FirebaseAuthCallbacks callbacks);

    void createAuthUri(h9_2 request, FirebaseAuthCallbacks callbacks);

    void signUpAnonymously(o9_2 request, FirebaseAuthCallbacks callbacks);

    void verifyPasswordResetCode(la_2 request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void getProvidersLegacy(String value, FirebaseAuthCallbacks callbacks);

    void changeEmailAddress(nb request, FirebaseAuthCallbacks callbacks);

    void unlinkCredentialRequest(ra request, FirebaseAuthCallbacks callbacks);

    /**
     * Takes no request value at all, only the callbacks.
     */
    @Deprecated
    void initRecaptchaLegacy(FirebaseAuthCallbacks callbacks);

    void exchangeRefreshToken(y9_2 request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void sendEmailLinkLegacy(String value, FirebaseAuthCallbacks callbacks);

    void deleteUserProfile(bb request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void fetchAccountInfoLegacy(String value, FirebaseAuthCallbacks callbacks);

    /**
     * SendSignInLinkCall's legacy path: it passes the xa's Z() value here instead of the xa, and
     * the signature requires that value to be a ParcelableActionRequest.
     */
    @Deprecated
    void signInWithCredentialLegacy(ParcelableActionRequest credential, FirebaseAuthCallbacks callbacks);

    void updateUserProfileRequest(s9_2 request, FirebaseAuthCallbacks callbacks);

    void setAccountInfoRequest(f9_2 request, FirebaseAuthCallbacks callbacks);

    /**
     * The one method taking three bare strings; as with the other string forms, position alone
     * ties each value to its meaning.
     */
    @Deprecated
    void linkWithCredentialLegacy(String value, String secondValue, String thirdValue, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void signInWithEmailLinkLegacy(String value, String otherValue, FirebaseAuthCallbacks callbacks);

    void createUserWithEmailRequest(m9_2 request, FirebaseAuthCallbacks callbacks);

    void getRecaptchaParamsRequest(ia_2 request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void reauthenticateLegacy(String value, ParcelableAuthRequest request, FirebaseAuthCallbacks callbacks);

    void reauthenticateWithCredential(va request, FirebaseAuthCallbacks callbacks);

    void unlinkProviderRequest(pa request, FirebaseAuthCallbacks callbacks);

    void getPasswordPolicy(String value, FirebaseAuthCallbacks callbacks);

    void sendPhoneVerificationCode(ca_2 request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void linkLegacy(String value, ParcelableAuthRequest request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void updatePasswordLegacy(String value, String otherValue, FirebaseAuthCallbacks callbacks);

    /**
     * Deprecated even though it takes a request object; fd is also the type
     * AuthRpcClient.updateUserPassword accepts.
     */
    @Deprecated
    void updateEmailLegacyRequest(fd request, FirebaseAuthCallbacks callbacks);

    void setUserProfile(lb request, FirebaseAuthCallbacks callbacks);

    void deleteAccountRequest(w9_2 request, FirebaseAuthCallbacks callbacks);

    void verifyEmailLink(fb request, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void getAccountInfoByToken(String value, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void sendOtpLegacy(String value, FirebaseAuthCallbacks callbacks);

    @Deprecated
    void resetPasswordCodeLegacy(String value, FirebaseAuthCallbacks callbacks);
}
