/*
 * Reads the love colours once in the constructor, then for each love adds one heart per counted
 * love at the bottom centre. Each heart rises 80% of the layout's height while fading out,
 * starting 150 ms after the one before, and is removed when its animation ends.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import qsbk.app.live.R;
import qsbk.app.live.b.LoveLiveMessage;

/** Hearts that rise and fade, one per love counted, in the love's colour. */
public class FavorLayout extends FrameLayout {
    private static final int MAX_HEARTS = 10;
    private final int[] mColors;

    public FavorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray colors = getResources().obtainTypedArray(R.array.love_colors);
        mColors = new int[colors.length()];
        for (int i = 0; i < mColors.length; i++) {
            // An entry that is not a colour falls back to 0.
            mColors[i] = colors.getColor(i, 0);
        }
        colors.recycle();
    }

    public void addFavor(LoveLiveMessage message) {
        // The count is clamped to 1..10: c 25 gives 10, c 0 or negative gives 1, and a love
        // without content gives 1.
        int count = message.m == null ? 1 : Math.max(1, Math.min(message.m.c, MAX_HEARTS));
        // floorMod keeps any t in range, negatives too: with 5 colours t 7 picks 2 and t -1 picks
        // 4.
        int color = mColors[Math.floorMod(message.m == null ? 0 : message.m.t, mColors.length)];
        for (int i = 0; i < count; i++) {
            final ImageView heart = new ImageView(getContext());
            heart.setImageResource(R.drawable.ic_heart);
            heart.setColorFilter(color);
            addView(heart, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            // Heart i waits i × 150 ms; with 10 hearts the last starts at 1350 ms and ends at 3350
            // ms, and a 1000 px layout makes each rise 800 px.
            heart.animate().translationY(-getHeight() * 0.8f).alpha(0).setStartDelay(i * 150L).setDuration(2000)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            removeView(heart);
                        }
                    });
        }
    }
}
