/*
 * Unpacks incoming auth-service transactions from a Parcel and hands each one to the matching
 * abstract operation, which a concrete subclass implements. v switches on the transaction code and
 * reads that code's arguments from data in a fixed order: strings first, then at most one request
 * object, then a callbacks binder. It turns that binder into a FirebaseAuthCallbacks, either by
 * using a same-process object or by wrapping it in AuthCallbacksProxy, and calls the operation
 * with it. Codes 1 to 29 take up to three strings and at most one request object; codes 101 to 135
 * each take exactly one request object. After the operation returns, v writes a no-exception
 * marker into reply and reports the code as handled, while unknown codes return false with nothing
 * written.
 */
package app.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import model.ParcelableActionRequest;
import model.ParcelableAuthRequest;
import model.ParcelableCredentialRequest;
import model.ParcelableRequest;
import com.google.android.gms.internal.firebase_auth_api.a_2;
import com.google.android.gms.internal.firebase_auth_api.aa_2;
import com.google.android.gms.internal.firebase_auth_api.b9_2;
import com.google.android.gms.internal.firebase_auth_api.bb;
import com.google.android.gms.internal.firebase_auth_api.c2_2;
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

/**
 * Abstract because none of the operations that v calls is defined in this class, so a concrete
 * subclass must supply them. Because v is final, subclasses implement the operations but cannot
 * change how codes and arguments are decoded.
 */
public abstract class FirebaseAuthServiceStub extends a_2 implements AuthService {
  /**
   * The constructor hands the superclass the service interface descriptor. This string differs
   * from the callbacks descriptor that every case below queries on the incoming binder, so the two
   * must not be swapped when editing either one.
   */
  public FirebaseAuthServiceStub() {
    super("com.google.firebase.auth.api.internal.IFirebaseAuthService");
  }

  /**
   * Reads the arguments and the callbacks binder for the given transaction code and
   * dispatches to the matching service method; unknown codes return false.
   */
  @Override protected final boolean v(int code, Parcel data,
      Parcel reply, int flags) {
    // Declared once outside the switch and left null unless the case reads a non-null binder. A
    // transaction whose binder slot holds null therefore reaches its operation with null
    // callbacks, and v makes no further check before that call.
    FirebaseAuthCallbacks callbacks = null;
    // Each case must read its arguments in exactly the order the sender wrote them, because Parcel
    // reads advance one position at a time and cannot look values up by name. For example, in case
    // 4, reading the binder before the string would take the wrong data as the binder and shift
    // every read that follows.
    switch (code) {
      // Code 1 reads one string and then the callbacks binder. The string is passed on exactly as
      // read, and readString yields null when the sender wrote a null string.
      case 1: {
        String first = data.readString();
        // readStrongBinder returns null when the sender wrote a null binder, which is why the
        // lookup below is guarded instead of called unconditionally.
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          // Asks the binder for a same-process implementation registered under the callbacks
          // descriptor. A binder that comes from another process returns null here, and so does a
          // local binder registered under a different descriptor.
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          // Only an object that really is a FirebaseAuthCallbacks is used directly, which lets a
          // same-process caller be called without a proxy. A null result from the lookup fails
          // instanceof and falls through to the proxy branch.
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            // Any other binder, typically a remote one, is wrapped so that calls on callbacks are
            // forwarded through it. This same resolution block repeats in every case below, so a
            // change here has to be made in each of them.
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        // The operation runs on the thread that called v. Nothing the operation produces is
        // written to reply here; reply only receives the no-exception marker after the break.
        getAccountInfoLegacy(first, callbacks);
        break;
      }
      // Code 2 has the same layout as code 1: one string followed by the binder. Only the code
      // value tells the two apart, since the data itself carries nothing that distinguishes them.
      case 2: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        // The string reaches the operation unchanged. This class performs no check for empty or
        // null values for this code or any other.
        sendEmailLinkLegacy(first, callbacks);
        break;
      }
      // Code 3 carries no string, so the first item in data is the vd object, read with
      // vd.CREATOR, and the callbacks binder comes right after it.
      case 3: {
        vd request = c2_2.a(data, vd.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        // Code 12 also passes a vd object but puts a string before it, so codes 3 and 12 cannot
        // share one reading sequence.
        verifyPhoneLegacy(request, callbacks);
        break;
      }
      // Code 4 reads a string, then a ParcelableRequest, then the binder. Every case that mixes
      // strings with a request object keeps this order: strings, then the object, then the binder.
      case 4: {
        String first = data.readString();
        ParcelableRequest request = c2_2.a(data, ParcelableRequest.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        // Arguments are passed in the same order they were read, and the callbacks always go last.
        linkWithProviderLegacy(first, request, callbacks);
        break;
      }
      // Code 5 reads two strings in turn, and first and second keep the sender's order. Swapping
      // the two readString lines would silently swap the operation's arguments instead of failing.
      case 5: {
        String first = data.readString();
        String second = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signInWithEmailLegacy(first, second, callbacks);
        break;
      }
      // Code 6 reads two strings and then the binder, the same layout as codes 5, 7, 8, 14 and 21.
      // Only the code value selects resetPasswordLegacy among them.
      case 6: {
        String first = data.readString();
        String second = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        resetPasswordLegacy(first, second, callbacks);
        break;
      }
      // Code 7 also reads two strings and the binder, so the data gives no check that the sender
      // meant this operation rather than another two-string code.
      case 7: {
        String first = data.readString();
        String second = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        unlinkProviderLegacy(first, second, callbacks);
        break;
      }
      // Code 8 reads two strings, first and then second, before the binder, following the same
      // sequence as code 5.
      case 8: {
        String first = data.readString();
        String second = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signInWithEmailLinkLegacy(first, second, callbacks);
        break;
      }
      // Code 9 reads one string and then the binder, the same layout as codes 1, 2, 10, 13, 15, 17
      // to 20 and 27.
      case 9: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        deleteLegacyAccount(first, callbacks);
        break;
      }
      // Code 10 reads a single string before the binder, and that value goes straight to
      // sendPasswordResetCode.
      case 10: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        sendPasswordResetCode(first, callbacks);
        break;
      }
      // Code 11 is the only case that reads three strings. The binder is read only after all
      // three, so the sender must write exactly three strings ahead of it.
      case 11: {
        String first = data.readString();
        String second = data.readString();
        String third = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        // The three strings are passed in read order, followed by callbacks.
        linkWithCredentialLegacy(first, second, third, callbacks);
        break;
      }
      // Code 12 reads a string, then a vd object, then the binder. The string comes first, unlike
      // code 3, which reads vd with nothing before it.
      case 12: {
        String first = data.readString();
        vd request = c2_2.a(data, vd.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        updatePhoneNumberLegacy(first, request, callbacks);
        break;
      }
      // Code 13 reads one string and then the binder, and passes both to getAccountInfoByToken.
      case 13: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        getAccountInfoByToken(first, callbacks);
        break;
      }
      // Code 14 reads two strings and the binder, with the same ordering rule as code 5.
      case 14: {
        String first = data.readString();
        String second = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        updatePasswordLegacy(first, second, callbacks);
        break;
      }
      // Code 15 reads a single string before the binder.
      case 15: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        fetchProvidersLegacy(first, callbacks);
        break;
      }
      // Code 16 reads no arguments at all, so the binder is the first and only item taken from
      // data, and the operation receives only callbacks.
      case 16: {
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        initRecaptchaLegacy(callbacks);
        break;
      }
      // Code 17 reads one string followed by the binder.
      case 17: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        resetPasswordCodeLegacy(first, callbacks);
        break;
      }
      // Code 18 reads one string followed by the binder, and passes both to getPasswordPolicy.
      case 18: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        getPasswordPolicy(first, callbacks);
        break;
      }
      // Code 19 reads one string followed by the binder.
      case 19: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        getProvidersLegacy(first, callbacks);
        break;
      }
      // Code 20 reads one string followed by the binder.
      case 20: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        sendOtpLegacy(first, callbacks);
        break;
      }
      // Code 21 reads two strings and the binder; first and second reach updateEmailLegacy in the
      // order they were written.
      case 21: {
        String first = data.readString();
        String second = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        updateEmailLegacy(first, second, callbacks);
        break;
      }
      // Code 22 reads an fd object with no string before it, then the binder.
      case 22: {
        fd request = c2_2.a(data, fd.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        updateEmailLegacyRequest(request, callbacks);
        break;
      }
      // Code 23 reads a ParcelableCredentialRequest on its own. Code 24 reads the same type but
      // after a leading string.
      case 23: {
        ParcelableCredentialRequest request = c2_2.a(data, ParcelableCredentialRequest.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signInWithPhoneLegacy(request, callbacks);
        break;
      }
      // Code 24 reads a string, then a ParcelableCredentialRequest, then the binder.
      case 24: {
        String first = data.readString();
        ParcelableCredentialRequest request = c2_2.a(data, ParcelableCredentialRequest.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signInWithPhoneCredentialLegacy(first, request, callbacks);
        break;
      }
      // Code 25 reads a string and then a ParcelableAuthRequest, the same layout as codes 26 and
      // 28. Only the code value decides which of the three operations runs.
      case 25: {
        String first = data.readString();
        ParcelableAuthRequest request = c2_2.a(data, ParcelableAuthRequest.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        linkWithEmailLegacy(first, request, callbacks);
        break;
      }
      // Code 26 uses the string plus ParcelableAuthRequest layout shared with codes 25 and 28.
      case 26: {
        String first = data.readString();
        ParcelableAuthRequest request = c2_2.a(data, ParcelableAuthRequest.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        linkLegacy(first, request, callbacks);
        break;
      }
      // Code 27 reads a single string before the binder.
      case 27: {
        String first = data.readString();
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        fetchAccountInfoLegacy(first, callbacks);
        break;
      }
      // Code 28 reads a string and a ParcelableAuthRequest, then the binder, and passes all three
      // to reauthenticateLegacy.
      case 28: {
        String first = data.readString();
        ParcelableAuthRequest request = c2_2.a(data, ParcelableAuthRequest.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        reauthenticateLegacy(first, request, callbacks);
        break;
      }
      // Code 29, the last of the low range, reads a ParcelableActionRequest and then the binder.
      // Codes 30 to 100 have no case and reach default.
      case 29: {
        ParcelableActionRequest request = c2_2.a(data, ParcelableActionRequest.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signInWithCredentialLegacy(request, callbacks);
        break;
      }
      // From code 101 on, every case reads exactly one request object, each of its own type, and
      // then the binder. Here that object is a u9_2.
      case 101: {
        u9_2 request = c2_2.a(data, u9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        updateProfile(request, callbacks);
        break;
      }
      // Code 102 reads a ta object and then the binder.
      case 102: {
        ta request = c2_2.a(data, ta.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        getRecaptchaSiteKey(request, callbacks);
        break;
      }
      // Code 103 reads an ra object and then the binder.
      case 103: {
        ra request = c2_2.a(data, ra.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        unlinkCredentialRequest(request, callbacks);
        break;
      }
      // Code 104 reads an lb object and then the binder.
      case 104: {
        lb request = c2_2.a(data, lb.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        setUserProfile(request, callbacks);
        break;
      }
      // Code 105 reads a d9_2 object and then the binder.
      case 105: {
        d9_2 request = c2_2.a(data, d9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        createPasswordUser(request, callbacks);
        break;
      }
      // Code 106 reads an f9_2 object and then the binder.
      case 106: {
        f9_2 request = c2_2.a(data, f9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        setAccountInfoRequest(request, callbacks);
        break;
      }
      // Code 107 reads an m9_2 object and then the binder.
      case 107: {
        m9_2 request = c2_2.a(data, m9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        createUserWithEmailRequest(request, callbacks);
        break;
      }
      // Code 108 reads a va object and then the binder.
      case 108: {
        va request = c2_2.a(data, va.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        reauthenticateWithCredential(request, callbacks);
        break;
      }
      // Code 109 reads a w9_2 object and then the binder. The next case is 111, so code 110 falls
      // to default.
      case 109: {
        w9_2 request = c2_2.a(data, w9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        deleteAccountRequest(request, callbacks);
        break;
      }
      // Code 111 reads a y9_2 object and then the binder.
      case 111: {
        y9_2 request = c2_2.a(data, y9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signInWithEmailRequest(request, callbacks);
        break;
      }
      // Code 112 reads an aa_2 object and then the binder.
      case 112: {
        aa_2 request = c2_2.a(data, aa_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        sendVerificationEmailRequest(request, callbacks);
        break;
      }
      // Code 113 reads an hb object and then the binder.
      case 113: {
        hb request = c2_2.a(data, hb.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signInWithAssertion(request, callbacks);
        break;
      }
      // Code 114 reads a jb object and then the binder.
      case 114: {
        jb request = c2_2.a(data, jb.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        confirmEmailLink(request, callbacks);
        break;
      }
      // Code 115 reads an ea_2 object and then the binder.
      case 115: {
        ea_2 request = c2_2.a(data, ea_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        getOobConfirmationCode(request, callbacks);
        break;
      }
      // Code 116 reads a pa object and then the binder.
      case 116: {
        pa request = c2_2.a(data, pa.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        unlinkProviderRequest(request, callbacks);
        break;
      }
      // Code 117 reads an o9_2 object and then the binder. The next case is 119, so code 118
      // returns false.
      case 117: {
        o9_2 request = c2_2.a(data, o9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        signUpAnonymously(request, callbacks);
        break;
      }
      // Code 119 reads an h9_2 object and then the binder.
      case 119: {
        h9_2 request = c2_2.a(data, h9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        createAuthUri(request, callbacks);
        break;
      }
      // Code 120 reads a b9_2 object and then the binder.
      case 120: {
        b9_2 request = c2_2.a(data, b9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        setAccountLanguage(request, callbacks);
        break;
      }
      // Code 121 reads a k9_2 object and then the binder, and passes it to deleteAccount. Code 9
      // calls a different operation, with a string argument instead.
      case 121: {
        k9_2 request = c2_2.a(data, k9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        deleteAccount(request, callbacks);
        break;
      }
      // Code 122 reads an la_2 object and then the binder.
      case 122: {
        la_2 request = c2_2.a(data, la_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        verifyPasswordResetCode(request, callbacks);
        break;
      }
      // Code 123 reads a za object and then the binder.
      case 123: {
        za request = c2_2.a(data, za.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        fetchSignInMethods(request, callbacks);
        break;
      }
      // Code 124 reads a ca_2 object and then the binder. The next case is 126, so code 125
      // reaches default.
      case 124: {
        ca_2 request = c2_2.a(data, ca_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        sendPhoneVerificationCode(request, callbacks);
        break;
      }
      // Code 126 reads a ga_2 object and then the binder.
      case 126: {
        ga_2 request = c2_2.a(data, ga_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        verifyPhoneNumberCode(request, callbacks);
        break;
      }
      // Code 127 reads an na_2 object and then the binder.
      case 127: {
        na_2 request = c2_2.a(data, na_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        verifyCustomToken(request, callbacks);
        break;
      }
      // Code 128 reads an ia_2 object and then the binder.
      case 128: {
        ia_2 request = c2_2.a(data, ia_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        getRecaptchaParamsRequest(request, callbacks);
        break;
      }
      // Code 129 reads an xa object and then the binder.
      case 129: {
        xa request = c2_2.a(data, xa.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        sendSignInLink(request, callbacks);
        break;
      }
      // Code 130 reads a bb object and then the binder.
      case 130: {
        bb request = c2_2.a(data, bb.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        deleteUserProfile(request, callbacks);
        break;
      }
      // Code 131 reads an fb object and then the binder.
      case 131: {
        fb request = c2_2.a(data, fb.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        verifyEmailLink(request, callbacks);
        break;
      }
      // Code 132 reads a q9_2 object and then the binder.
      case 132: {
        q9_2 request = c2_2.a(data, q9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        createEmailUser(request, callbacks);
        break;
      }
      // Code 133 reads a db object and then the binder.
      case 133: {
        db request = c2_2.a(data, db.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        requestPhoneCodeSend(request, callbacks);
        break;
      }
      // Code 134 reads an s9_2 object and then the binder.
      case 134: {
        s9_2 request = c2_2.a(data, s9_2.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        updateUserProfileRequest(request, callbacks);
        break;
      }
      // Code 135 is the highest code handled; it reads an nb object and then the binder.
      case 135: {
        nb request = c2_2.a(data, nb.CREATOR);
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
          IInterface local = binder.queryLocalInterface("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
          if (local instanceof FirebaseAuthCallbacks) {
            callbacks = (FirebaseAuthCallbacks) local;
          } else {
            callbacks = new AuthCallbacksProxy(binder);
          }
        }
        changeEmailAddress(request, callbacks);
        break;
      }
      // Any code without a case lands here, including 30 to 100, 110, 118, 125 and everything
      // above 135.
      default:
        // Returning false here means no data is read and reply is left untouched, and the caller
        // of v learns that the code was not handled.
        return false;
    }
    // This line is reached only after a case's operation returns normally. If the operation
    // throws, the exception leaves v before this point, so this line writes no marker.
    reply.writeNoException();
    // Returning true signals that the code matched one of the 61 cases and its operation has
    // completed.
    return true;
  }
}
