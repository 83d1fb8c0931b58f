/*
 * Adds one inflated row per barrage to a vertical layout, so rows stack in arrival order, and
 * slides it with a linear animation from x = width to x = -width over 6 s, removing it in the end
 * action. A tap on a row's avatar passes the message's i and o with the sender's name and avatar
 * to the listener.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.core.c.AppUtils;
import qsbk.app.live.R;
import qsbk.app.live.b.LiveMessage;

/**
 * The room's barrage layer: each barrage (the sender's avatar, name and text) crosses it from right
 * to left, one below the other, and goes once it has passed; taps on its avatar go to the listener.
 */
public class BarrageLayout extends LinearLayout {
    private static final long CROSS_MILLIS = 6000;
    protected OnAnimAvatarClickListener mListener;

    public BarrageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnBarrageAvatarClickListener(OnAnimAvatarClickListener listener) {
        mListener = listener;
    }

    public void show(final LiveMessage barrage) {
        // getUser() must be non-null here, since its av and n are read without a check.
        final LiveMessage.LiveUser user = barrage.getUser();
        final View row = LayoutInflater.from(getContext()).inflate(R.layout.live_barrage, this, false);
        ImageView ivAvatar = (ImageView) row.findViewById(R.id.iv_barrage_avatar);
        AppUtils.getInstance().getImageProvider().loadAvatar(ivAvatar, user.av);
        ivAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener is read at tap time, so one set after the row was shown still
                    // gets the tap.
                    mListener.onAnimAvatarClick(barrage.i, barrage.o, user.n, user.av);
                }
            }
        });
        ((TextView) row.findViewById(R.id.tv_barrage_user)).setText(user.n);
        ((TextView) row.findViewById(R.id.tv_barrage_content)).setText(barrage.getContent());
        addView(row);
        // Uses the current width: at 1080 px the row travels 2160 px in 6 s, 360 px per second; at
        // width 0 it stays put but is still removed after 6 s.
        row.setTranslationX(getWidth());
        row.animate().translationX(-getWidth()).setDuration(CROSS_MILLIS).setInterpolator(new LinearInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(row);
                    }
                });
    }
}
