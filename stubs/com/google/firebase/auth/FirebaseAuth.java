// Stand-in for Firebase Auth (not served here): every sign-in succeeds at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The password is ignored; Firebase fails on wrong credentials.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return new Task<>(new AuthResult(new FirebaseUser(email)), null);
    }
}
