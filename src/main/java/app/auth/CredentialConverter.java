/*
 * Turns a ParcelableCredentialRequest into a de_2 through one of two factory calls, chosen by
 * whether a temporary proof is present.
 */
package app.auth;

import android.text.TextUtils;

import com.google.android.gms.internal.firebase_auth_api.de_2;

import app.credential.ParcelableCredentialRequest;

/**
 * Converter between ParcelableCredentialRequest and de_2.
 */
public final class CredentialConverter {

    public static de_2 toCredential(ParcelableCredentialRequest prop){
        // A non-empty temporary proof wins, and verification ID and SMS code are then ignored;
        // null or "" falls through to the second form.
        if (!TextUtils.isEmpty(prop.getTemporaryProof())) {
            return de_2.d(
                    prop.getPhoneNumber(), prop.getTemporaryProof(), prop.isAutoCreate());
        } else {
            return de_2.b(prop.getVerificationId(), prop.getSmsCode(), prop.isAutoCreate());
        }
    }
}
