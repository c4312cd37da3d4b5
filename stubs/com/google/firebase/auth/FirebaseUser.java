// Stand-in for the Firebase Auth user (not served here): just an email.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
