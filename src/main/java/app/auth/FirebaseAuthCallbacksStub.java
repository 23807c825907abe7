/*
 * Binder-side dispatcher for callbacks that arrive under the descriptor passed to the superclass.
 * v maps each transaction code from 1 to 15 onto one FirebaseAuthCallbacks method and reads that
 * method's arguments from the incoming Parcel. The methods themselves are left to subclasses.
 */
package app.auth;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.a_2;
import com.google.android.gms.internal.firebase_auth_api.c2_2;
import com.google.android.gms.internal.firebase_auth_api.dd;
import com.google.android.gms.internal.firebase_auth_api.kc;
import com.google.android.gms.internal.firebase_auth_api.pb;
import com.google.android.gms.internal.firebase_auth_api.rb;
import com.google.android.gms.internal.firebase_auth_api.uc;
import com.google.android.gms.internal.firebase_auth_api.wb;

import model.ParcelableCredentialRequest;

public abstract class FirebaseAuthCallbacksStub extends a_2 implements FirebaseAuthCallbacks {
  public FirebaseAuthCallbacksStub() {
    super("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
  }

  @Override
  protected final boolean v(int code, Parcel in, Parcel parcel, int flags) {
    switch (code) {
      case 1:
        this.onUserSignedIn(c2_2.a(in, uc.CREATOR));
        break;
      case 2:
        // Arguments are read in the order they were written: the uc comes before the kc, and
        // swapping them would misread the parcel.
        this.onSignInResponse(
            c2_2.a(in, uc.CREATOR),
            c2_2.a(in, kc.CREATOR));
        break;
      case 3:
        this.onAccountInfo(c2_2.a(in, wb.CREATOR));
        break;
      case 4:
        this.onProviderData(c2_2.a(in, dd.CREATOR));
        break;
      case 5:
        this.onFailure(c2_2.a(in, Status.CREATOR));
        break;
      case 6:
        this.onSessionExpired();
        break;
      case 7:
        this.onSuccess();
        break;
      case 8:
        // Codes 8, 9 and 11 carry a plain string read straight from the parcel.
        this.onErrorMessage(in.readString());
        break;
      case 9:
        this.onTokenReceived(in.readString());
        break;
      case 10:
        this.onCredentialReceived(
            c2_2.a(in, ParcelableCredentialRequest.CREATOR));
        break;
      case 11:
        this.onVerificationId(in.readString());
        break;
      case 12:
        // Code 12 reads a Status and then a credential request.
        this.onCredentialStatus(
            c2_2.a(in, Status.CREATOR),
            c2_2.a(in, ParcelableCredentialRequest.CREATOR));
        break;
      case 13:
        this.onCancelled();
        break;
      case 14:
        this.onUserDetails(c2_2.a(in, pb.CREATOR));
        break;
      case 15:
        this.onSecondFactorResponse(c2_2.a(in, rb.CREATOR));
        break;
      default:
        return false;
    }

    return true;
  }
}
