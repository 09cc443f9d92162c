/*
 * Wraps the app's private "oops" SharedPreferences in a static singleton. getInstance returns null
 * until init has run, and each init call replaces the instance. Getters return the given default
 * when a key is absent, and setters save with apply.
 */
package com.belnovo.oops.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in SharedPreferences; {@link #init} is called once by the application.
 */
public class PrefUtils {
    /**
     * These are the key strings under which values are stored; renaming one stops earlier saved
     * values from being found.
     */
    public static final String PREF_USER_LOGGED_IN = "user_logged_in";
    public static final String PREF_USER_TYPE = "user_type";
    public static final String PREF_TUTORIAL_ON = "tutorial_on";
    public static final String PREF_FACEBOOK_ON = "facebook_on";
    public static final String PREF_GOOGLE_ON = "google_on";
    public static final String PREF_CUSTOMER_TERMS = "customer_terms";

    /**
     * Distinct int codes, saved and read as plain ints through putInt and getInt.
     */
    public static final int STATUS_LOGGED_OUT = 0;
    public static final int STATUS_LOGGED_IN_EMAIL = 1;
    public static final int STATUS_LOGGED_IN_FACEBOOK = 2;
    public static final int STATUS_LOGGED_IN_GOOGLE = 3;

    private static PrefUtils instance;

    private final SharedPreferences prefs;

    private PrefUtils(Context context) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences("oops", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PrefUtils(context);
    }

    public static PrefUtils getInstance() {
        return instance;
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
