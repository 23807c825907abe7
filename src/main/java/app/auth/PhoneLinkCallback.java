/*
 * Handles a ce reply for phone-credential linking in one of two ways. If resp.g() is non-empty, it
 * reports Status 17025 to phoneClient.listener together with a ParcelableCredentialRequest made
 * from resp.h() and that value, and stops there. Otherwise it builds a uc with token type "Bearer"
 * and calls completeSignIn on phoneClient.client with provider "phone". Errors pass to
 * innerCallback as the raw string, without Status mapping.
 */
package app.auth;

import android.text.TextUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ce;
import com.google.android.gms.internal.firebase_auth_api.uc;

import app.credential.ParcelableCredentialRequest;

/**
 * Callback when linking using PhoneAuthCredential.
 */
final class PhoneLinkCallback implements ResultCallback2<ce> {

    private final PhoneCredentialCallback phoneClient;
    private final ResultCallback2 innerCallback;

    PhoneLinkCallback(
            PhoneCredentialCallback phoneClient,
            ResultCallback2 callback) {
        this.phoneClient = phoneClient;
        this.innerCallback = callback;
    }

    @Override
    public final void onSuccess(ce resp) {
        // TextUtils.isEmpty treats null and "" alike; either continues to the sign-in path.
        if (!TextUtils.isEmpty(resp.g())) {
            // Report the failure together with a credential built from the response.
            Status status = new Status(17025);
            phoneClient.listener.onFailureWithCredential(
                    status,
                    ParcelableCredentialRequest.fromTemporaryProof(resp.h(), resp.g()));
            return;
        }

        uc tokens = new uc(
                resp.c(), resp.a(), Long.valueOf(resp.e()), "Bearer");
        // innerCallback goes along as the follow-up callback, so later errors reach it directly.
        phoneClient.client.completeSignIn(
                tokens, null, "phone",
                resp.f(), null, phoneClient.listener, innerCallback);
    }

    @Override
    public final void onError(String err) {
        this.innerCallback.onError(err);
    }
}
