// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth, not available here): signing in with a phone credential succeeds only with the
// code that PhoneAuthProvider logged for its verification id, else the task fails with FirebaseAuthInvalidCredentialsException.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        PhoneAuthCredential phoneCredential = (PhoneAuthCredential) credential;
        String code = PhoneAuthProvider.sentCodes.get(phoneCredential.verificationId);
        if (code != null && code.equals(phoneCredential.getSmsCode())) {
            source.setResult(new AuthResult() {
            });
        } else {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid."));
        }
        return source.getTask();
    }
}
