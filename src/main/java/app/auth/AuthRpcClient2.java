/*
 * Declares the asynchronous operations of the auth RPC transport. Each method takes a request
 * object and a ResultCallback2 typed to that call's response, and reports through onSuccess or
 * onError instead of returning a value. Only the five sign-in and account-creation calls also take
 * a Context. Response types line up with callbacks in this package: for example, a
 * ResultCallback2<ic> such as UserListCallback2 fits getUserByToken.
 */
package app.auth;

import android.content.Context;

import com.google.android.gms.internal.firebase_auth_api.ac;
import com.google.android.gms.internal.firebase_auth_api.ae;
import com.google.android.gms.internal.firebase_auth_api.bc;
import com.google.android.gms.internal.firebase_auth_api.be;
import com.google.android.gms.internal.firebase_auth_api.cc;
import com.google.android.gms.internal.firebase_auth_api.ce;
import com.google.android.gms.internal.firebase_auth_api.dc;
import com.google.android.gms.internal.firebase_auth_api.dd;
import com.google.android.gms.internal.firebase_auth_api.de_2;
import com.google.android.gms.internal.firebase_auth_api.ec;
import com.google.android.gms.internal.firebase_auth_api.ed;
import com.google.android.gms.internal.firebase_auth_api.ee;
import com.google.android.gms.internal.firebase_auth_api.fc;
import com.google.android.gms.internal.firebase_auth_api.fd;
import com.google.android.gms.internal.firebase_auth_api.fe;
import com.google.android.gms.internal.firebase_auth_api.gc;
import com.google.android.gms.internal.firebase_auth_api.hd;
import com.google.android.gms.internal.firebase_auth_api.ic;
import com.google.android.gms.internal.firebase_auth_api.jc;
import com.google.android.gms.internal.firebase_auth_api.jd;
import com.google.android.gms.internal.firebase_auth_api.kd;
import com.google.android.gms.internal.firebase_auth_api.ld;
import com.google.android.gms.internal.firebase_auth_api.nd;
import com.google.android.gms.internal.firebase_auth_api.od;
import com.google.android.gms.internal.firebase_auth_api.pc;
import com.google.android.gms.internal.firebase_auth_api.pd;
import com.google.android.gms.internal.firebase_auth_api.qd;
import com.google.android.gms.internal.firebase_auth_api.rd;
import com.google.android.gms.internal.firebase_auth_api.sc;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.vd;
import com.google.android.gms.internal.firebase_auth_api.wb;
import com.google.android.gms.internal.firebase_auth_api.wd;
import com.google.android.gms.internal.firebase_auth_api.xb;
import com.google.android.gms.internal.firebase_auth_api.xd;
import com.google.android.gms.internal.firebase_auth_api.yb;
import com.google.android.gms.internal.firebase_auth_api.zd;

/**
 * The abstract RPC client for Firebase Auth service.
 */
public abstract class AuthRpcClient2 {

    /**
     * Delivers cc, the response type that SignInCallback accepts.
     */
    public abstract void createEmailAccount(
            Context context, dc req, ResultCallback2<cc> callback);

    /**
     * Delivers ec, unlike createEmailAccount, so SignInCallback's type does not fit here.
     */
    public abstract void signInWithPassword(
            Context context, fc req, ResultCallback2<ec> callback);

    /**
     * Takes a vd, the request type CredentialRequestFactory.create produces in LinkFederatedTask.
     */
    public abstract void signInWithFederated(
            Context context, vd req, ResultCallback2<xd> callback);

    /**
     * Delivers ae, the type TokenRefreshCallback2 accepts; that callback branches on its h() flag.
     */
    public abstract void signInWithIdpCredential(
            Context context, be req, ResultCallback2<ae> callback);

    /**
     * Delivers ce, the type PhoneLinkCallback and PhoneSignInCallback accept;
     * CredentialConverter.toCredential produces the de_2 request.
     */
    public abstract void signInWithPhoneCredential(
            Context context, de_2 req, ResultCallback2<ce> callback);

    /**
     * Takes no Context, like every method below this one.
     */
    public abstract void deleteAccount(
            xb req, ResultCallback2<wb> callback);

    /**
     * Delivers Void, so success carries no data; VoidCallback fits this signature.
     */
    public abstract void sendEmailVerification(
            yb req, ResultCallback2<Void> callback);

    public abstract void getAccountInfo(
            bc req, ResultCallback2<ac> callback);

    /**
     * Delivers uc, the response type AccountUpdateCallback, TokenExchangeCallback2 and
     * UserLookupCallback accept.
     */
    public abstract void refreshToken(
            gc req, ResultCallback2<uc> callback);

    /**
     * Delivers ic; UserListCallback2 reads its Z() list and treats a null or empty list as an
     * error.
     */
    public abstract void getUserByToken(
            jc req, ResultCallback2<ic> callback);

    public abstract void updateProfile(
            pc req, ResultCallback2<sc> callback);

    /**
     * Delivers dd, the type ProfileUpdateCallback3 and ReauthCallback forward unchanged.
     */
    public abstract void verifyPhoneNumber(
            ed req, ResultCallback2<dd> callback);

    /**
     * Delivers hd, whose a() value UserInfoCallback2 passes on as session info.
     */
    public abstract void sendVerificationCode(
            fd req, ResultCallback2<hd> callback);

    /**
     * Takes a kd, the request type AccountUpdateCallback assembles from a uc plus the display name
     * and photo URL.
     */
    public abstract void setAccountInfo(
            kd req, ResultCallback2<jd> callback);

    public abstract void confirmPhoneCode(
            nd req, ResultCallback2<ld> callback);

    public abstract void linkPhoneAccount(
            pd req, ResultCallback2<od> callback);

    /**
     * Delivers qd, the type PhoneInfoCallback accepts.
     */
    public abstract void unlinkProvider(
            rd req, ResultCallback2<qd> callback);

    public abstract void signInWithPhoneNumber(
            wd req, ResultCallback2<zd> callback);

    /**
     * Delivers ee; no callback for it appears in this package.
     */
    public abstract void finalizeMfaSignIn(
            fe req, ResultCallback2<ee> callback);

    /**
     * Takes a plain email String rather than a request object, and delivers Void on success.
     */
    public abstract void deleteUserByEmail(
            String email, ResultCallback2<Void> callback);
}
