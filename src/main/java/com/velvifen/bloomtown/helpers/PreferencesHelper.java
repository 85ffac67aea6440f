/*
 * Writes and removes one string, the last main fragment's name, in the private preferences file
 * "bloomtown". Both writes use apply(), which changes the in-memory values at once and saves to
 * disk in the background, so a later read in the app already sees them.
 */
package com.velvifen.bloomtown.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last main fragment shown, in the app's shared preferences.
 */
public class PreferencesHelper {

    private static final String PREFERENCES = "bloomtown";
    private static final String LAST_FRAGMENT = "last_fragment";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setLastFragment(Context context, String fragmentName) {
        preferences(context).edit().putString(LAST_FRAGMENT, fragmentName).apply();
    }

    public static void deleteFragment(Context context) {
        preferences(context).edit().remove(LAST_FRAGMENT).apply();
    }
}
