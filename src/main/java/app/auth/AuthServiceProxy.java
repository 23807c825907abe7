/*
 * Packs each AuthService call into a Parcel for the IBinder passed to the constructor. Each method
 * takes a Parcel from v(), writes its arguments in declaration order and hands the parcel to x
 * with a method-specific integer code. Parcelable requests are written with c2_2.c and plain
 * strings with Parcel.writeString. The FirebaseAuthCallbacks argument always comes last and is
 * written with c2_2.b. All twenty methods use distinct codes. Operations in this package choose
 * between a legacy and a non-legacy method by their legacy flag.
 */
package app.auth;

import android.os.IBinder;
import android.os.Parcel;

import app.auth.api.model.ParcelableActionRequest;
import app.auth.api.model.ParcelableCredentialRequest;

import com.google.android.gms.internal.firebase_auth_api.aa_2;
import com.google.android.gms.internal.firebase_auth_api.b0_2;
import com.google.android.gms.internal.firebase_auth_api.bb;
import com.google.android.gms.internal.firebase_auth_api.c2_2;
import com.google.android.gms.internal.firebase_auth_api.ca_2;
import com.google.android.gms.internal.firebase_auth_api.db;
import com.google.android.gms.internal.firebase_auth_api.fd;
import com.google.android.gms.internal.firebase_auth_api.la_2;
import com.google.android.gms.internal.firebase_auth_api.ra;
import com.google.android.gms.internal.firebase_auth_api.u9_2;
import com.google.android.gms.internal.firebase_auth_api.va;
import com.google.android.gms.internal.firebase_auth_api.vd;
import com.google.android.gms.internal.firebase_auth_api.xa;
import com.google.android.gms.internal.firebase_auth_api.y9_2;
import com.google.android.gms.internal.firebase_auth_api.za;

/** Proxy of the Auth backend service. */
public final class AuthServiceProxy extends b0_2 implements AuthService {
    /**
     * Both values go to b0_2 and this class keeps no fields of its own, so each method depends
     * only on its arguments and on b0_2.
     */
    AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.firebase.auth.api.internal.IFirebaseAuthService");
    }

    @Override
    public final void fetchSignInMethods(za request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(123, data);
    }

    @Override
    public final void signInWithPhoneCredentialLegacy(String token, ParcelableCredentialRequest credential, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        data.writeString(token);
        c2_2.c(data, credential);
        c2_2.b(data, callbacks);
        this.x(24, data);
    }

    @Override
    public final void getAccountInfoLegacy(String refreshToken, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        data.writeString(refreshToken);
        c2_2.b(data, callbacks);
        this.x(1, data);
    }

    @Override
    public final void signInWithPhoneLegacy(ParcelableCredentialRequest credential, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, credential);
        c2_2.b(data, callbacks);
        this.x(23, data);
    }

    @Override
    public final void updatePassword(aa_2 request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(112, data);
    }

    @Override
    public final void requestPhoneCodeSend(db request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(133, data);
    }

    @Override
    public final void refreshToken(u9_2 request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(101, data);
    }

    @Override
    public final void sendSignInLink(xa request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(129, data);
    }

    @Override
    public final void updatePhoneNumberLegacy(String token, vd request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        data.writeString(token);
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(12, data);
    }

    @Override
    public final void verifyPhoneLegacy(vd request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(3, data);
    }

    @Override
    public final void reauthenticate(la_2 request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(122, data);
    }

    @Override
    public final void unlinkCredentialRequest(ra request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(103, data);
    }

    @Override
    public final void signInWithEmail(y9_2 request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(111, data);
    }

    @Override
    public final void deleteUserProfile(bb request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(130, data);
    }

    @Override
    public final void deleteAccount(ParcelableActionRequest request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(29, data);
    }

    @Override
    public final void linkWithCredentialLegacy(String first, String second, String third, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        data.writeString(first);
        data.writeString(second);
        data.writeString(third);
        c2_2.b(data, callbacks);
        this.x(11, data);
    }

    @Override
    public final void signInWithEmailLinkLegacy(String first, String second, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        data.writeString(first);
        data.writeString(second);
        c2_2.b(data, callbacks);
        this.x(8, data);
    }

    @Override
    public final void reauthenticateWithCredential(va request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(108, data);
    }

    @Override
    public final void sendPasswordResetEmail(ca_2 request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(124, data);
    }

    @Override
    public final void updateEmailLegacyRequest(fd request, FirebaseAuthCallbacks callbacks) {
        Parcel data = this.v();
        c2_2.c(data, request);
        c2_2.b(data, callbacks);
        this.x(22, data);
    }
}
