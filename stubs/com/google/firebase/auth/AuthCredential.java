// Stand-in for Firebase Auth's AuthCredential: what a sign-in provider hands FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {
    }
}
