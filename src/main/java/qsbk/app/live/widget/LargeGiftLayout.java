/*
 * Shows one centred banner through the inherited bind: each new large gift replaces whatever is
 * showing and restarts a single shared 3 s clear, so a gift arriving within 3 s cuts the previous
 * one short. clearAnimationCache drops both the pending clear and the views.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import qsbk.app.live.R;
import qsbk.app.live.b.LiveMessageLargeGift;

/** Plays large gifts one at a time, each for 3 s, over the room. */
public class LargeGiftLayout extends GiftLayout {
    private static final long PLAY_MILLIS = 3000;
    private final Runnable mClear = new Runnable() {
        @Override
        public void run() {
            removeAllViews();
        }
    };

    public LargeGiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * This overload is picked only when the argument's static type is LiveMessageLargeGift; one
     * typed as LiveMessageGift goes to the inherited combo show.
     */
    public void show(LiveMessageLargeGift gift) {
        if (gift.m == null || gift.m.g == null) {
            return;
        }
        removeAllViews();
        View banner = LayoutInflater.from(getContext()).inflate(R.layout.live_gift_banner, this, false);
        bind(banner, gift);
        addView(banner);
        // Without removing the earlier clear, it could wipe this banner before its full 3 s.
        removeCallbacks(mClear);
        postDelayed(mClear, PLAY_MILLIS);
    }

    public void clearAnimationCache() {
        removeCallbacks(mClear);
        removeAllViews();
    }
}
