// Stand-in for Firebase Auth's AuthCredential (firebase-auth, not available here).
package com.google.firebase.auth;

public abstract class AuthCredential {
}
