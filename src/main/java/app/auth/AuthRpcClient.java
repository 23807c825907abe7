/*
 * Turns caller arguments into request objects, checks them with Checks, and hands each one to the
 * AuthRpcClient2 transport together with a callback object that holds a reference back to this
 * client, so results arrive later through ResultCallback3 rather than as return values. Every
 * method with a serializedToken parameter first passes that string through ensureFreshToken.
 * ensureFreshToken either hands the parsed uc straight to a ResultCallback2, or requests a refresh
 * with a FreshTokenCallback wrapping that callback. handleSignInResult and SignInTokenCallback
 * both end in completeSignIn, which looks the user up with a jc built from the uc's d0() value.
 */
package app.auth;

import android.content.Context;
import android.text.TextUtils;

import app.auth.model.ParcelableActionRequest;
import app.auth.model.ParcelableAuthRequest;
import app.auth.model.ParcelableMfaInfo;
import app.auth.model.ParcelableRequest;
import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.bc;
import com.google.android.gms.internal.firebase_auth_api.be;
import com.google.android.gms.internal.firebase_auth_api.dc;
import com.google.android.gms.internal.firebase_auth_api.de_2;
import com.google.android.gms.internal.firebase_auth_api.ed;
import com.google.android.gms.internal.firebase_auth_api.fc;
import com.google.android.gms.internal.firebase_auth_api.fd;
import com.google.android.gms.internal.firebase_auth_api.gc;
import com.google.android.gms.internal.firebase_auth_api.jc;
import com.google.android.gms.internal.firebase_auth_api.jd;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.kd;
import com.google.android.gms.internal.firebase_auth_api.nd;
import com.google.android.gms.internal.firebase_auth_api.pb;
import com.google.android.gms.internal.firebase_auth_api.pc;
import com.google.android.gms.internal.firebase_auth_api.pd;
import com.google.android.gms.internal.firebase_auth_api.rd;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.vd;
import com.google.android.gms.internal.firebase_auth_api.wd;
import com.google.android.gms.internal.firebase_auth_api.xb;
import com.google.android.gms.internal.firebase_auth_api.xd;

import common.Checks;

public final class AuthRpcClient {
    /**
     * Single outlet for every request built here; each callback object is given this client, not
     * the transport.
     */
    final AuthRpcClient2 transport;
    /**
     * Read on each call rather than cached: handleSignInResult uses isEnabled() to choose between
     * success-with-pb and onFailure, and sendSignInLink uses it to decide whether to call c0(true)
     * on the request.
     */
    final AppSettings settings;

    /**
     * Both dependencies are checked once at construction, so the methods below use them without
     * further null tests.
     */
    public AuthRpcClient(AuthRpcClient2 transport, AppSettings settings) {
        this.transport = Checks.checkNotNull(transport);
        this.settings = Checks.checkNotNull(settings);
    }

    /**
     * Sends the kd through transport.setAccountInfo. ProfileUpdateCallback then makes its calls on
     * this same kc object and merges the response into the uc with mergeUserInfo. It passes both
     * to callback.onUserUpdated, and reports errors to errorCallback.
     */
    final void updateProfile(ResultCallback3 callback, uc token, kc accountInfo, kd request, ErrorCallback errorCallback) {
        // All five arguments are checked before any request is sent, so a missing callback is
        // caught here rather than when a response comes back.
        Checks.checkNotNull(callback);
        Checks.checkNotNull(token);
        Checks.checkNotNull(accountInfo);
        Checks.checkNotNull(request);
        Checks.checkNotNull(errorCallback);
        transport.setAccountInfo(request, new ProfileUpdateCallback(this, request, accountInfo, callback, token, errorCallback));
    }

    /**
     * The lookup uses a jc built from token.d0(), not the kd; UserListCallback receives the kd and
     * both callbacks, so the kd is carried into whatever follows the lookup.
     */
    final void requestWithToken(ResultCallback3 callback, uc token, kd request, ErrorCallback errorCallback) {
        Checks.checkNotNull(callback);
        Checks.checkNotNull(token);
        Checks.checkNotNull(request);
        Checks.checkNotNull(errorCallback);
        String accessToken = token.d0();
        jc lookupRequest = new jc(accessToken);
        transport.getUserByToken(lookupRequest, new UserListCallback(this, errorCallback, callback, token, request));
    }

    /**
     * Shared path for requestSmsCode and requestEmailSignInLink: both end in
     * transport.updateProfile with a SendVerificationCodeCallback wrapping the caller's callback.
     */
    private final void sendVerificationCode(pc request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        transport.updateProfile(request, new SendVerificationCodeCallback(this, callback));
    }

    // Keeps the old token unless the response carries both new token values.
    static uc mergeUserInfo(uc token, jd response) {
        // The response must be non-null even on the path where the old token is returned
        // unchanged.
        Checks.checkNotNull(token);
        Checks.checkNotNull(response);
        String secondaryToken = response.a();
        String primaryToken = response.c();
        // Example: a() = "" and c() = "abc" fails the test and the same token object comes back;
        // with both non-empty, a new uc is built from c(), a() and the boxed e(), and only g0() is
        // carried over from the old token.
        if (!TextUtils.isEmpty(secondaryToken) && !TextUtils.isEmpty(primaryToken)) {
            long validity = response.e();
            return new uc(primaryToken, secondaryToken, Long.valueOf(validity), token.g0());
        } else {
            return token;
        }
    }

    /**
     * signInWithAuthCredential also reaches this when its request's h0() is false; the bc goes
     * through transport.getAccountInfo with an EmailTokenCallback.
     */
    final void signInWithCredential(bc request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        transport.getAccountInfo(request, new EmailTokenCallback(this, callback));
    }

    /**
     * handleSignInResult and SignInTokenCallback both build a uc and finish here. first, second,
     * flag and mfaInfo are not checked; SignInTokenCallback passes null for first, second and
     * mfaInfo, and they go unchanged into UserInfoCallback.
     */
    final void completeSignIn(uc token, String first, String second, Boolean flag, ParcelableMfaInfo mfaInfo, ResultCallback3 callback, ErrorCallback errorCallback) {
        Checks.checkNotNull(token);
        Checks.checkNotNull(errorCallback);
        Checks.checkNotNull(callback);
        String accessToken = token.d0();
        jc lookupRequest = new jc(accessToken);
        transport.getUserByToken(lookupRequest, new UserInfoCallback(this, errorCallback, second, first, flag, mfaInfo, callback, token));
    }

    /**
     * Splits on response.l(). When it is true, no lookup is made and the caller gets only a
     * status. Otherwise h(), c() and i() become a new uc and the flow continues in completeSignIn
     * with g(), f(), j() and q().
     */
    final void handleSignInResult(xd response, ResultCallback3 callback, ErrorCallback errorCallback) {
        if (response.l()) {
            ParcelableMfaInfo mfaInfo = response.q();
            String detail = response.e();
            String extraDetail = response.m();
            Status status;
            // A true a() overrides the response's own error value: the status becomes the fixed
            // code 17012 instead of the StatusMapper translation of k().
            if (response.a()) {
                status = new Status(17012);
            } else {
                status = StatusMapper.fromError(response.k());
            }

            // When settings are enabled, the status goes out on the success path inside a pb,
            // along with the mfa info and the e() and m() strings. When disabled, only the status
            // reaches onFailure and those extra values are dropped.
            if (settings.isEnabled()) {
                callback.onSuccess(new pb(status, mfaInfo, detail, extraDetail));
            } else {
                callback.onFailure(status);
            }
        } else {
            // h() goes first and c() second in the new uc, i() is boxed to Long, and the type
            // string on this path is always "Bearer".
            uc token = new uc(response.h(), response.c(), Long.valueOf(response.i()), "Bearer");
            completeSignIn(token, response.g(), response.f(), response.j(), response.q(), callback, errorCallback);
        }
    }

    // Refreshes the token first when it is no longer valid.
    private final void ensureFreshToken(String serializedToken, ResultCallback2<uc> callback) {
        // uc.c0 turns the serialized string into a uc before any request is made, so both checks
        // run on every path.
        Checks.checkNotNull(callback);
        Checks.checkNotEmpty(serializedToken);
        uc token = uc.c0(serializedToken);
        // When Z() is true the parsed token is handed over synchronously, so the follow-up
        // callback runs before this method returns; otherwise it waits on the transport's refresh
        // response.
        if (token.Z()) {
            callback.onSuccess(token);
        } else {
            // Only the parsed token's a0() value goes into the gc refresh request;
            // FreshTokenCallback is given the original callback.
            String refreshValue = token.a0();
            gc request = new gc(refreshValue);
            transport.refreshToken(request, new FreshTokenCallback(this, callback));
        }
    }

    /**
     * first and second must be non-empty while third is passed unchecked; all three go into an ed
     * sent through transport.verifyPhoneNumber with an AccountUpdateCallback.
     */
    public final void createUser(String first, String second, String third, ResultCallback3 callback) {
        Checks.checkNotEmpty(first);
        Checks.checkNotEmpty(second);
        Checks.checkNotNull(callback);
        ed request = new ed(first, second, third);
        transport.verifyPhoneNumber(request, new AccountUpdateCallback(this, callback));
    }

    public final void signInWithPassword(String serializedToken, String value, ResultCallback3 callback) {
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotEmpty(value);
        Checks.checkNotNull(callback);
        // SignInPasswordCallback holds value and the caller's callback; ensureFreshToken's direct
        // path calls its onSuccess with the parsed uc.
        ResultCallback2 tokenCallback = new SignInPasswordCallback(this, value, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * value goes into nd without any check, and the response is handled by PasswordResetCallback.
     */
    public final void sendPasswordReset(String value, ResultCallback3 callback) {
        Checks.checkNotNull(callback);
        nd request = new nd(value);
        transport.confirmPhoneCode(request, new PasswordResetCallback(this, callback));
    }

    /**
     * All three strings must be non-empty; first and second wait in AccountUpdateCallback2 until
     * ensureFreshToken supplies a uc.
     */
    public final void confirmPasswordReset(String first, String second, String serializedToken, ResultCallback3 callback) {
        Checks.checkNotEmpty(first);
        Checks.checkNotEmpty(second);
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new AccountUpdateCallback2(this, first, second, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * Builds a fresh kd with m(first) and n(second). Only first must be non-empty. Unlike
     * updateProfile, no kc or uc is involved, and the response goes to
     * UpdateProfileFieldsCallback.
     */
    public final void updateProfileFields(String first, String second, ResultCallback3 callback) {
        Checks.checkNotEmpty(first);
        Checks.checkNotNull(callback);
        kd request = new kd();
        request.m(first);
        request.n(second);
        transport.setAccountInfo(request, new UpdateProfileFieldsCallback(this, callback));
    }

    public final void getAccountInfo(String serializedToken, ResultCallback3 callback) {
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotNull(callback);
        // AccountInfoCallback receives only the caller's callback, so what it does next can depend
        // only on the uc it is handed.
        ResultCallback2 tokenCallback = new AccountInfoCallback(this, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * first must be non-empty and second goes into xb unchecked; the xb travels through
     * transport.deleteAccount with a LinkEmailCallback.
     */
    public final void requestEmailVerification(String first, String second, ResultCallback3 callback) {
        Checks.checkNotEmpty(first);
        Checks.checkNotNull(callback);
        xb request = new xb(first, second);
        transport.deleteAccount(request, new LinkEmailCallback(this, callback));
    }

    public final void refreshUserData(String serializedToken, ResultCallback3 callback) {
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new UserLookupCallback(this, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * Builds the same ed type as createUser but with null in the middle slot, so the caller's
     * second string lands in the third position; ReauthCallback handles the response.
     */
    public final void sendPhoneCodeRequest(String first, String second, ResultCallback3 callback) {
        Checks.checkNotEmpty(first);
        Checks.checkNotNull(callback);
        ed request = new ed(first, null, second);
        transport.verifyPhoneNumber(request, new ReauthCallback(this, callback));
    }

    public final void getUserInfo(String serializedToken, ResultCallback3 callback) {
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new TokenExchangeCallback2(this, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * Both strings must be non-empty; value rides in UnlinkProviderCallback until the uc is ready.
     */
    public final void unlinkProvider(String value, String serializedToken, ResultCallback3 callback) {
        Checks.checkNotEmpty(value);
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new UnlinkProviderCallback(this, value, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * Sends the raw string rather than a request object through transport.deleteUserByEmail;
     * VoidCallback receives only the caller's callback.
     */
    public final void sendPasswordResetLink(String value, ResultCallback3 callback) {
        Checks.checkNotNull(callback);
        transport.deleteUserByEmail(value, new VoidCallback(this, callback));
    }

    public final void linkWithEmail(String serializedToken, String value, ResultCallback3 callback) {
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotEmpty(value);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new LinkEmailCallback2(this, value, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * serializedToken is not checked here, but ensureFreshToken runs Checks.checkNotEmpty on it;
     * context is not passed on, and TokenRefreshCallback gets null as its third argument.
     */
    public final void signInWithIdp(Context context, dc request, String serializedToken, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new TokenRefreshCallback(this, request, null, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * The transport call receives null in its first slot and the fc second; context goes no
     * further than this method.
     */
    public final void fetchRecaptchaConfig(Context context, fc request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        transport.signInWithPassword(null, request, new TokenExchangeCallback(this, callback));
    }

    public final void sendSignInLink(Context context, vd request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        // c0(true) is called on the caller's own vd object before it is sent.
        if (settings.isEnabled()) {
            request.c0(true);
        }

        transport.signInWithFederated(null, request, new ProviderCallback(this, callback));
    }

    /**
     * Sends the de_2 with no token step, whereas signInWithPhoneCredential hands the same request
     * type to PhoneCredentialCallback only after ensureFreshToken.
     */
    public final void verifyPhoneNumber(Context context, de_2 request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        transport.signInWithPhoneCredential(null, request, new PhoneSignInCallback(this, callback));
    }

    public final void signInWithPhoneCredential(Context context, String serializedToken, de_2 request, ResultCallback3 callback) {
        Checks.checkNotEmpty(serializedToken);
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new PhoneCredentialCallback(this, request, null, callback);
        ensureFreshToken(serializedToken, tokenCallback);
    }

    /**
     * first and second must be non-empty and third is unchecked; the be request goes out with null
     * as the transport's first argument.
     */
    public final void startPhoneVerification(Context context, String first, String second, String third, ResultCallback3 callback) {
        Checks.checkNotEmpty(first);
        Checks.checkNotEmpty(second);
        Checks.checkNotNull(callback);
        be request = new be(first, second, third);
        transport.signInWithIdpCredential(null, request, new TokenRefreshCallback2(this, callback));
    }

    /**
     * Public entry to the private sendVerificationCode, where the null checks happen.
     */
    public final void requestSmsCode(pc request, ResultCallback3 callback) {
        sendVerificationCode(request, callback);
    }

    /**
     * The request's a0() value must be non-empty before the request is sent through
     * transport.sendVerificationCode with a PhoneInfoCallback.
     */
    public final void updateUserPassword(fd request, ResultCallback3 callback) {
        String requiredValue = request.a0();
        Checks.checkNotEmpty(requiredValue);
        Checks.checkNotNull(callback);
        transport.sendVerificationCode(request, new PhoneInfoCallback(this, callback));
    }

    /**
     * Pass-through: checks both arguments and forwards the pd to transport.linkPhoneAccount with a
     * SetAccountInfoCallback.
     */
    public final void setAccountInfo(pd request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        transport.linkPhoneAccount(request, new SetAccountInfoCallback(this, callback));
    }

    /**
     * Pass-through: the rd goes to transport.unlinkProvider with a SecureTokenCallback.
     */
    public final void deleteUserAccount(rd request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        transport.unlinkProvider(request, new SecureTokenCallback(this, callback));
    }

    /**
     * Pass-through: the wd goes to transport.signInWithPhoneNumber with a SecureTokenCallback2.
     */
    public final void unlinkCredential(wd request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        transport.signInWithPhoneNumber(request, new SecureTokenCallback2(this, callback));
    }

    /**
     * phoneNumber is used as the serialized token: ensureFreshToken parses it with uc.c0, and the
     * vd waits in SendPhoneLinkCallback.
     */
    public final void sendPhoneLink(String phoneNumber, vd request, ResultCallback3 callback) {
        Checks.checkNotEmpty(phoneNumber);
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new SendPhoneLinkCallback(this, request, callback);
        ensureFreshToken(phoneNumber, tokenCallback);
    }

    /**
     * Builds a four-value nd with null in the third slot. SignInTokenCallback turns the ld
     * response into a uc and continues through completeSignIn.
     */
    public final void changeEmail(String phoneNumber, String appToken, String recaptchaToken, ResultCallback3 callback) {
        Checks.checkNotEmpty(phoneNumber);
        Checks.checkNotEmpty(appToken);
        Checks.checkNotNull(callback);
        nd request = new nd(phoneNumber, appToken, null, recaptchaToken);
        transport.confirmPhoneCode(request, new SignInTokenCallback(this, callback));
    }

    /**
     * phoneNumber is parsed as the serialized token while appToken is held in
     * ReauthenticateCallback.
     */
    public final void reauthenticate(String phoneNumber, String appToken, ResultCallback3 callback) {
        Checks.checkNotEmpty(phoneNumber);
        Checks.checkNotEmpty(appToken);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new ReauthenticateCallback(this, appToken, callback);
        ensureFreshToken(phoneNumber, tokenCallback);
    }

    /**
     * The pc is created from request.j0(), so request is dereferenced without a check. phoneNumber
     * goes in with b(), the request with c() and countryCode with h(). The pc is then sent
     * directly with ProfileUpdateCallback2 rather than through sendVerificationCode.
     */
    public final void sendVerificationEmail(String phoneNumber, ParcelableAuthRequest request, String countryCode, ResultCallback3 callback) {
        Checks.checkNotEmpty(phoneNumber);
        Checks.checkNotNull(callback);
        pc codeRequest = new pc(request.j0());
        codeRequest.b(phoneNumber);
        codeRequest.c(request);
        codeRequest.h(countryCode);
        transport.updateProfile(codeRequest, new ProfileUpdateCallback2(this, callback));
    }

    public final void requestEmailSignInLink(String phoneNumber, ParcelableAuthRequest request, ResultCallback3 callback) {
        Checks.checkNotEmpty(phoneNumber);
        Checks.checkNotNull(callback);
        // The pc constructor gets the fixed argument 4 instead of a value from request, which lets
        // request be null here; phoneNumber is set with f() and request is attached only when
        // present.
        pc codeRequest = new pc(4);
        codeRequest.f(phoneNumber);
        if (request != null) {
            codeRequest.c(request);
        }

        sendVerificationCode(codeRequest, callback);
    }

    /**
     * The ParcelableRequest is required and waits in ProvidersCallback until ensureFreshToken
     * yields a uc.
     */
    public final void fetchProvidersForEmail(String phoneNumber, ParcelableRequest request, ResultCallback3 callback) {
        Checks.checkNotEmpty(phoneNumber);
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        ResultCallback2 tokenCallback = new ProvidersCallback(this, request, callback);
        ensureFreshToken(phoneNumber, tokenCallback);
    }

    /**
     * Skips ensureFreshToken: the string itself goes into gc and straight to
     * transport.refreshToken, with IdTokenCallback taking the response.
     */
    public final void refreshIdToken(String phoneNumber, ResultCallback3 callback) {
        Checks.checkNotEmpty(phoneNumber);
        Checks.checkNotNull(callback);
        gc request = new gc(phoneNumber);
        transport.refreshToken(request, new IdTokenCallback(this, callback));
    }

    public final void signInWithAuthCredential(ParcelableActionRequest request, ResultCallback3 callback) {
        Checks.checkNotNull(request);
        Checks.checkNotNull(callback);
        // h0() picks the path. When true, g0() goes through ensureFreshToken to
        // AuthCredentialCallback. When false, the request is wrapped in a bc with a null second
        // value and passed to signInWithCredential, which takes no token.
        if (request.h0()) {
            ResultCallback2 tokenCallback = new AuthCredentialCallback(this, request, callback);
            ensureFreshToken(request.g0(), tokenCallback);
        } else {
            bc credentialRequest = new bc(request, null);
            signInWithCredential(credentialRequest, callback);
        }
    }
}
