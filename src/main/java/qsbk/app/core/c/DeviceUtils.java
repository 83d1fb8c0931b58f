/*
 * Reports the Android API level of the device the app runs on.
 */
package qsbk.app.core.c;

import android.os.Build;

public class DeviceUtils {

    public static int getSystemSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
