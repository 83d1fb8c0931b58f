/*
 * Converts dp to pixels with the system display density, rounded; 10 dp at density 2.75 gives
 * 27.5, which rounds to 28 px.
 */
package qsbk.app.core.c;

import android.content.res.Resources;

public class WindowUtils {

    public static int dp2Px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
