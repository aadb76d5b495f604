// Stand-in for Firebase Auth's FirebaseAuth: a local sign-in service. A Google credential with a non-empty id token
// signs in a user whose uid is derived from the token; anything else fails. Firebase's servers are not available here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!(credential instanceof GoogleAuthProvider.GoogleCredential)) {
            return Tasks.forException(new IllegalArgumentException("unsupported credential"));
        }
        String idToken = ((GoogleAuthProvider.GoogleCredential) credential).idToken;
        if (idToken == null || idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("the Google id token is missing"));
        }
        // The task is already complete and the user lives only in memory; Firebase Auth signs in
        // over the network and keeps the user across restarts.
        String uid = UUID.nameUUIDFromBytes(idToken.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        currentUser = new FirebaseUser(uid);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
