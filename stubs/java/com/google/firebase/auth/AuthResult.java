// Stand-in for Firebase Auth's AuthResult (firebase-auth, not available here): the result of a successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
