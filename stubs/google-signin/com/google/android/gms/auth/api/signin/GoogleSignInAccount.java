/*
 * Stand-in for Google Play services sign-in, which can't run here: only the members the app calls,
 * with the real library's names and signatures. An account is the ID token the chooser returned.
 */
package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    @Nullable
    public String getIdToken() {
        return idToken;
    }
}
