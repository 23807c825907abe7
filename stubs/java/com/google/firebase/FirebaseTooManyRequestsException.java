// Stand-in for Firebase's FirebaseTooManyRequestsException (firebase-common, not available here); the phone sign-in stand-in never throttles.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
