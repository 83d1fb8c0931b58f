package qsbk.app.live.ui.b;

import android.app.Activity;
import android.content.Intent;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.live.R;

/**
 * Shares a live through the system share sheet (the share SDKs are not rebuilt) and reports
 * success to the callback once the share intent is handed on.
 */
public class ShareHelper {
    public static final String ACTION_SHARE = "share_live";
    public static final int CHANNEL_SYSTEM = 0;
    private static final ShareHelper INSTANCE = new ShareHelper();

    private ShareCallback mShareCallback;

    public static ShareHelper getInstance() {
        return INSTANCE;
    }

    public void setShareCallback(ShareCallback callback) {
        mShareCallback = callback;
    }

    public void share(Activity activity, CommonVideo live) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.live_share_text, live.author != null ? live.author.name : "", live.getLiveUrl()));
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.live_share)));
        if (mShareCallback != null) {
            mShareCallback.onShareSuccess(ACTION_SHARE, CHANNEL_SYSTEM);
        }
    }
}
