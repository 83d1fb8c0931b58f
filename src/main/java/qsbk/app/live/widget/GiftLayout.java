/*
 * Keeps one banner view per gift key, each tagged with a Banner record holding its key, last
 * update time and pending removal. show looks for a banner with the same key updated less than a
 * second ago; if found it rebinds it and restarts its 3 s removal, otherwise it inflates, tags,
 * binds and adds a new one. bind is shared with the large-gift subclass.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.core.c.AppUtils;
import qsbk.app.live.R;
import qsbk.app.live.b.LiveMessageGift;

/**
 * Gift banners: sender, gift and count. A repeat of the same gift by the same sender within a
 * second updates the shown banner's count (a combo); a banner goes 3 s after its last update.
 */
public class GiftLayout extends LinearLayout {
    private static final long COMBO_MILLIS = 1000;
    private static final long SHOW_MILLIS = 3000;
    protected OnAnimAvatarClickListener mListener;

    public GiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnGiftAvatarClickListener(OnAnimAvatarClickListener listener) {
        mListener = listener;
    }

    public void show(LiveMessageGift gift) {
        // Gifts without content or gift info are skipped, since bind reads both.
        if (gift.m == null || gift.m.g == null) {
            return;
        }
        // The key joins i, o and the gift id gd, e.g. i 7, o 1, gd 30 give "7_1_30".
        String key = gift.i + "_" + gift.o + "_" + gift.m.g.gd;
        long now = System.currentTimeMillis();
        for (int i = 0; i < getChildCount(); i++) {
            View banner = getChildAt(i);
            // Every child must carry a Banner tag, so children are only to be added through show.
            Banner shown = (Banner) banner.getTag();
            // Each combo refreshes time, so a chain lasts while gaps stay under 1 s: repeats at 0,
            // 800 and 1500 ms all hit one banner; a gap of 1000 ms or more adds a second banner
            // beside the first.
            if (shown.key.equals(key) && now - shown.time < COMBO_MILLIS) {
                shown.time = now;
                bind(banner, gift);
                scheduleRemove(banner, shown);
                return;
            }
        }
        View banner = LayoutInflater.from(getContext()).inflate(R.layout.live_gift_banner, this, false);
        Banner shown = new Banner(key, now);
        banner.setTag(shown);
        bind(banner, gift);
        addView(banner);
        scheduleRemove(banner, shown);
    }

    protected void bind(View banner, final LiveMessageGift gift) {
        // The name comes from getUser(), the avatar from the gift's sender u, which may be null.
        final String name = gift.getUser().n;
        final String avatar = gift.m.u != null ? gift.m.u.av : null;
        ImageView ivAvatar = (ImageView) banner.findViewById(R.id.iv_gift_avatar);
        AppUtils.getInstance().getImageProvider().loadAvatar(ivAvatar, avatar);
        ivAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAnimAvatarClick(gift.i, gift.o, name, avatar);
                }
            }
        });
        ((TextView) banner.findViewById(R.id.tv_gift_user)).setText(name);
        ((TextView) banner.findViewById(R.id.tv_gift_name)).setText(getContext().getString(R.string.live_gift_send, gift.m.g.n));
        ((TextView) banner.findViewById(R.id.tv_gift_count)).setText(getContext().getString(R.string.live_gift_combo, gift.m.c));
    }

    private void scheduleRemove(final View banner, final Banner shown) {
        // Cancels the earlier timer so only the latest update's 3 s countdown can remove the
        // banner.
        removeCallbacks(shown.remove);
        shown.remove = new Runnable() {
            @Override
            public void run() {
                removeView(banner);
            }
        };
        postDelayed(shown.remove, SHOW_MILLIS);
    }

    private static class Banner {
        final String key;
        long time;
        Runnable remove;

        Banner(String key, long time) {
            this.key = key;
            this.time = time;
        }
    }
}
