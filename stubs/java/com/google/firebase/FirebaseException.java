// Stand-in for Firebase's FirebaseException (firebase-common, not available here).
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
