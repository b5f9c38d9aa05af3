/*
 * Static helpers over the single SharedPreferences file named by Constants.prefsName, opened in
 * private mode on every call. Getters return fixed defaults when a key is absent: false, 0 or an
 * empty string. Setters write through an editor with apply, which updates the in-memory values at
 * once and writes to disk in the background. The media count, directory and server-fetch helpers
 * each use their own fixed key from Constants.
 */
package pelrafen.tool.instasave.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import pelrafen.tool.instasave.download.Constants;

public class PrefsStore {

    /**
     * Returns a boxed Boolean, which is never null because the default is false.
     */
    public static Boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static String getStoredDirectory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        // Returns an empty string when no directory has been stored, including after a putString
        // of null for this key.
        return prefs.getString(Constants.directoryKey, "");
    }

    public static int getInt(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        // A missing key and a stored 0 both read back as 0.
        return prefs.getLong(key, 0);
    }

    public static int getMediaCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(Constants.mediaCountKey, 0);
    }

    /**
     * Reads the same key that setUseServerFetch writes. It is false until that method has stored
     * true.
     */
    public static Boolean getUseServerFetch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(Constants.useServerFetchKey, false);
    }

    public static void addMediaCount(Context context, int value) {
        // Read, add, write: with 5 stored and value 3, this writes 8, and a negative value
        // subtracts. The int sum wraps around past Integer.MAX_VALUE.
        int mediaCount = getMediaCount(context);
        mediaCount = mediaCount + value;
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Constants.mediaCountKey, mediaCount);
        // apply updates the in-memory map at once, so a following addMediaCount reads the new
        // total before the disk write finishes.
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * A null value removes the key, so the matching getter then returns its default.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Same as putBoolean, but with the key fixed to the server-fetch flag.
     */
    public static void setUseServerFetch(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Constants.useServerFetchKey, value);
        editor.apply();
    }
}
