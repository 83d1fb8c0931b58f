package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The room's barrage layer; taps on a barrage's avatar go to the listener. */
public class BarrageLayout extends FrameLayout {
    protected OnAnimAvatarClickListener mListener;

    public BarrageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBarrageAvatarClickListener(OnAnimAvatarClickListener listener) {
        mListener = listener;
    }
}
