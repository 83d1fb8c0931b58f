/*
 * Shows short or long toasts, from a string resource or from text, on the application context, so
 * no activity is needed; call it from the main thread.
 */
package qsbk.app.core.c;

import android.widget.Toast;

public class ToastUtil {

    public static void Short(int resId) {
        Toast.makeText(AppUtils.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void Long(int resId) {
        Toast.makeText(AppUtils.getAppContext(), resId, Toast.LENGTH_LONG).show();
    }

    public static void Long(String text) {
        Toast.makeText(AppUtils.getAppContext(), text, Toast.LENGTH_LONG).show();
    }
}
