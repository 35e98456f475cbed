/*
 * Keeps the signed-in session across launches in the app's private SharedPreferences: the session
 * token and the user's id, name and email. A session counts as signed in while a token is stored;
 * clear removes all of it. Getters and setters serve Kotlin callers as properties
 * (prefs.userId = id) and as methods (prefs.getUserId()) alike.
 */
package com.talrovel.intercom.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

public final class PrefsManager {
    private static final String FILE = "talrovel_session";
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";

    private final SharedPreferences prefs;

    public PrefsManager(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * True while a non-empty session token is stored.
     */
    public boolean isLoggedIn() {
        String token = getSessionToken();
        return token != null && !token.isEmpty();
    }

    @Nullable
    public String getSessionToken() { return prefs.getString(KEY_TOKEN, null); }

    public void setSessionToken(@Nullable String value) { put(KEY_TOKEN, value); }

    @Nullable
    public String getUserId() { return prefs.getString(KEY_USER_ID, null); }

    public void setUserId(@Nullable String value) { put(KEY_USER_ID, value); }

    @Nullable
    public String getUserName() { return prefs.getString(KEY_USER_NAME, null); }

    public void setUserName(@Nullable String value) { put(KEY_USER_NAME, value); }

    @Nullable
    public String getUserEmail() { return prefs.getString(KEY_USER_EMAIL, null); }

    public void setUserEmail(@Nullable String value) { put(KEY_USER_EMAIL, value); }

    /**
     * Forgets the whole session, so isLoggedIn turns false.
     */
    public void clear() { prefs.edit().clear().apply(); }

    private void put(String key, @Nullable String value) { prefs.edit().putString(key, value).apply(); }
}
