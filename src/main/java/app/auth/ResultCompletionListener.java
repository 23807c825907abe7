/*
 * Settles a CompletionSource from an AuthOperation's outcome: a null status sets the result, and a
 * non-null status becomes an exception chosen from the operation's state.
 */
package app.auth;

import app.auth.model.ParcelableAuthData;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import common.Checks;

import tasks.CompletionSource;

public final class ResultCompletionListener<ResultT, CallbackT> implements CompletionCallback<ResultT> {
    private final AuthOperation<ResultT, CallbackT> call;
    private final CompletionSource<ResultT> completionSource;

    public ResultCompletionListener(AuthOperation<ResultT, CallbackT> call, CompletionSource<ResultT> completionSource) {
        this.call = call;
        this.completionSource = completionSource;
    }

    @Override
    public final void onComplete(ResultT result, Status status) {
        // Checked on every completion, since every path below settles this source.
        Checks.checkNotNull(this.completionSource, "completion source cannot be null");
        if (status != null) {
            AuthOperation<ResultT, CallbackT> operation = this.call;
            // Precedence: a stored credential wins over authData, which wins over the bare status,
            // and exactly one exception is set. Example: a failure with both credential and
            // authData set yields the reauthResult exception and authData is not used.
            if (operation.credential != null) {
                FirebaseAuth auth = FirebaseAuth.getInstance(operation.firebaseApp);
                AuthOperation<ResultT, CallbackT> current = this.call;
                String pendingData;
                // pendingData is forwarded only for the two reauthenticate operation names; any
                // other name, such as "sendSignInLinkToEmail", yields null.
                if (!"reauthenticateWithCredential".equals(current.getOperationName()) && !"reauthenticateWithCredentialWithData".equals(this.call.getOperationName())) {
                    pendingData = null;
                } else {
                    pendingData = this.call.pendingData;
                }

                CompletionSource<ResultT> source = this.completionSource;
                source.setException(AuthResults.reauthResult(auth, current.credential, pendingData));
                return;
            }

            ParcelableAuthData authData = operation.authData;
            if (authData != null) {
                this.completionSource.setException(AuthResults.failureWithData(status, authData, operation.providerId, operation.tenantId));
                return;
            }

            this.completionSource.setException(AuthResults.failure(status));
        } else {
            this.completionSource.setResult(result);
        }

    }
}
