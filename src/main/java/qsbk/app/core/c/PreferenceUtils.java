/*
 * Reads and writes typed values in one private preferences file named "qsbk", which the user info,
 * balance and config code share. Each call looks the file up again through the application
 * context, so AppUtils.init must run first.
 */
package qsbk.app.core.c;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    private static final PreferenceUtils INSTANCE = new PreferenceUtils();

    public static PreferenceUtils instance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppUtils.getAppContext().getSharedPreferences("qsbk", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, and a read straight after it already sees the
        // new value in memory.
        prefs().edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
