/*
 * Forwards each FirebaseAuthCallbacks event to b0_2. Every method takes a Parcel from v(), appends
 * its arguments in the order they are declared, and passes the parcel to C with a fixed integer
 * code. The fifteen methods use the codes 1 through 15, each code once. Parcelable arguments go
 * through c2_2.c and strings through Parcel.writeString.
 */
package app.auth;

import android.os.IBinder;
import android.os.Parcel;

import app.auth.api.model.ParcelableCredentialRequest;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.b0_2;
import com.google.android.gms.internal.firebase_auth_api.c2_2;
import com.google.android.gms.internal.firebase_auth_api.dd;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.pb;
import com.google.android.gms.internal.firebase_auth_api.rb;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.wb;

public final class AuthCallbacksProxy extends b0_2 implements FirebaseAuthCallbacks {
    AuthCallbacksProxy(IBinder binder) {
        super(binder, "com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
    }

    @Override
    public final void onSecondFactorResponse(rb response) {
        Parcel data = this.v();
        c2_2.c(data, response);
        this.C(15, data);
    }

    @Override
    public final void onAccountInfo(wb response) {
        Parcel data = this.v();
        c2_2.c(data, response);
        this.C(3, data);
    }

    @Override
    public final void onCredentialStatus(Status status, ParcelableCredentialRequest credential) {
        // Status is written before the credential. A Parcel is read back in the order it was
        // written, so swapping these two lines changes which value lands in which slot.
        Parcel data = this.v();
        c2_2.c(data, status);
        c2_2.c(data, credential);
        this.C(12, data);
    }

    @Override
    public final void onSignInResponse(uc tokenResponse, kc user) {
        Parcel data = this.v();
        c2_2.c(data, tokenResponse);
        c2_2.c(data, user);
        // Code 2 carries two values, the uc first and then the kc, while onUserSignedIn sends a uc
        // alone under code 1.
        this.C(2, data);
    }

    @Override
    public final void onVerificationId(String verificationId) {
        Parcel data = this.v();
        // Parcel.writeString accepts null, so a null verificationId is still sent under code 11.
        data.writeString(verificationId);
        this.C(11, data);
    }

    @Override
    public final void onSuccess() {
        // Nothing is written here: the parcel from v() goes straight to C under code 7.
        // onCancelled (13) and onSessionExpired (6) follow the same pattern.
        this.C(7, this.v());
    }

    @Override
    public final void onCancelled() {
        this.C(13, this.v());
    }

    @Override
    public final void onErrorMessage(String message) {
        Parcel data = this.v();
        data.writeString(message);
        this.C(8, data);
    }

    @Override
    public final void onProviderData(dd response) {
        Parcel data = this.v();
        c2_2.c(data, response);
        this.C(4, data);
    }

    @Override
    public final void onFailure(Status status) {
        Parcel data = this.v();
        c2_2.c(data, status);
        this.C(5, data);
    }

    @Override
    public final void onUserDetails(pb response) {
        Parcel data = this.v();
        c2_2.c(data, response);
        this.C(14, data);
    }

    @Override
    public final void onUserSignedIn(uc tokenResponse) {
        Parcel data = this.v();
        c2_2.c(data, tokenResponse);
        this.C(1, data);
    }

    @Override
    public final void onSessionExpired() {
        this.C(6, this.v());
    }

    @Override
    public final void onCredentialReceived(ParcelableCredentialRequest credential) {
        Parcel data = this.v();
        c2_2.c(data, credential);
        this.C(10, data);
    }

    @Override
    public final void onTokenReceived(String token) {
        Parcel data = this.v();
        data.writeString(token);
        this.C(9, data);
    }
}
