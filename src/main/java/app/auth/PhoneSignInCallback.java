/*
 * Turns a ce reply into a uc built from c(), a(), e() and "Bearer", and passes it to the parent
 * AuthRpcClient's completeSignIn. It supplies the ResultCallback3 and itself as the follow-up
 * callback. Unlike PhoneLinkCallback, it neither checks g() nor passes a provider name. Errors
 * become a Status for onFailure.
 */
package app.auth;

import app.auth.user.StatusMapper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth_api.ce;
import com.google.android.gms.internal.firebase_auth_api.uc;

/**
 * Callback for signing in with phone number.
 */
final class PhoneSignInCallback implements ResultCallback2<ce> {

    private final AuthRpcClient parentClient;
    private final ResultCallback3 callback;

    PhoneSignInCallback(
            AuthRpcClient client, ResultCallback3 callback) {
        this.parentClient = client;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(ce resp) {
        uc tokens = new uc(
                resp.c(), resp.a(), Long.valueOf(resp.e()), "Bearer");
        this.parentClient.completeSignIn(
                tokens, null, null,
                resp.f(), null, this.callback, this);
    }

    @Override
    public final void onError(String err) {
        Status status = StatusMapper.toStatus(err);
        this.callback.onFailure(status);
    }
}
