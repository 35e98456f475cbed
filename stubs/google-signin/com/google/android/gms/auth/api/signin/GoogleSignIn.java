/*
 * Stand-in for Google Play services sign-in, which can't run here: only the members the app calls,
 * with the real library's names and signatures. The account chooser's result Intent carries the chosen
 * account's ID token as the string extra "idToken" (an unsigned JWT whose payload holds email and
 * name); getSignedInAccountFromIntent turns it into the signed-in account, or fails with status
 * SIGN_IN_CANCELLED (12501) when the result carries none.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String EXTRA_ID_TOKEN = "idToken";
    static final int SIGN_IN_CANCELLED = 12501;

    /**
     * The account of the last successful sign-in; signOut forgets it.
     */
    @Nullable
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    @NonNull
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        signedIn = new GoogleSignInAccount(idToken);
        return Task.forResult(signedIn);
    }
}
