/*
 * Posts a runnable that makes the bar visible after a delay; clear cancels it and hides the bar.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The connecting state: shows after a delay, until cleared. */
public class LoadingBar extends ProgressBar {
    private final Runnable mShow = new Runnable() {
        @Override
        public void run() {
            setVisibility(VISIBLE);
        }
    };

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(long delayMillis) {
        // A repeated show restarts the delay: show(500) and again 300 ms later makes the bar
        // appear at 800 ms.
        removeCallbacks(mShow);
        postDelayed(mShow, delayMillis);
    }

    public void clear() {
        removeCallbacks(mShow);
        setVisibility(GONE);
    }
}
