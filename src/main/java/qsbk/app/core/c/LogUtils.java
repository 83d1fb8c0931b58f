/*
 * Debug and error logging that is written only while LOGGABLE is true; the one-argument form uses
 * the "qsbk" tag.
 */
package qsbk.app.core.c;

import android.util.Log;

public class LogUtils {
    /**
     * Can be changed at run time; false turns off all logging through this class.
     */
    public static boolean LOGGABLE = true;
    private static final String TAG = "qsbk";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (LOGGABLE) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOGGABLE) {
            Log.e(tag, msg);
        }
    }
}
