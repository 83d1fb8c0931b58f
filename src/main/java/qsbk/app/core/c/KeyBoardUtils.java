/*
 * Shows or hides the soft keyboard for an activity through the system input method service.
 */
package qsbk.app.core.c;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {

    public static void showSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // Falls back to the window's decor view when nothing has focus; SHOW_FORCED keeps the
        // keyboard open until it is hidden explicitly.
        imm(activity).showSoftInput(view != null ? view : activity.getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
    }

    public static void hideSoftInput(Activity activity) {
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        imm(activity).hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    private static InputMethodManager imm(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
