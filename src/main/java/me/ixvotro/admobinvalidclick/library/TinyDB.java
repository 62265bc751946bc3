/*
 * Thin wrapper that reads and writes int and long values in one private SharedPreferences file
 * named "TinyDB". Writes use apply, so the new value is visible in memory at once and is saved to
 * disk in the background.
 */
package me.ixvotro.admobinvalidclick.library;

import android.content.Context;
import android.content.SharedPreferences;

public class TinyDB {
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        // Every instance opens the same named file, so a new instance sees the values an earlier
        // one wrote.
        preferences = context.getSharedPreferences("TinyDB", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
