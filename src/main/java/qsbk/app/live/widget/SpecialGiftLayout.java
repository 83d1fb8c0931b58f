package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The room's layer for special gift effects. */
public class SpecialGiftLayout extends FrameLayout {

    public SpecialGiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
