/*
 * Decides each button's visibility by comparing origin ids of the viewer (mMe), the anchor
 * (mLiveUser) and the user shown. Any button tap dismisses the dialog before the listener hears
 * it; the admin button flips is_admin on the user locally and then reports the user.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.live.R;

/**
 * A user's card in a room: name and avatar; report for another user, silence for the anchor or
 * an admin, set or cancel admin for the anchor.
 */
public class UserCardDialog extends BaseDialog implements View.OnClickListener {
    private final User mLiveUser;
    private final User mMe;
    private final User mUser;
    private OnUserCardBtnClickListener mListener;

    public UserCardDialog(Context context, User liveUser, User me, User user, long roomId) {
        super(context);
        mLiveUser = liveUser;
        mMe = me;
        mUser = user;
        // Changes the passed User: one with origin_id 0 takes its own id, so that origin_id is not
        // left at 0.
        if (user.origin_id == 0) {
            user.origin_id = user.id;
        }
    }

    public void setOnUserCardBtnClickListener(OnUserCardBtnClickListener listener) {
        mListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_user_card;
    }

    @Override
    protected void initView() {
        ((TextView) $(R.id.tv_user_name)).setText(mUser.name);
        AppUtils.getInstance().getImageProvider().loadAvatar((ImageView) $(R.id.iv_user_avatar), mUser.headurl);
    }

    @Override
    protected void initData() {
        boolean isMe = mUser.getOriginId() == mMe.getOriginId();
        // A null live user makes both anchor flags false, leaving at most report and, for an admin
        // viewer, silence.
        boolean meAnchor = mLiveUser != null && mLiveUser.getOriginId() == mMe.getOriginId();
        boolean userAnchor = mLiveUser != null && mLiveUser.getOriginId() == mUser.getOriginId();
        setup(R.id.btn_report, !isMe);
        // An admin viewer looking at an ordinary viewer sees report and silence but no admin
        // button; anyone looking at themselves sees none of the three.
        setup(R.id.btn_silent, !isMe && !userAnchor && (meAnchor || mMe.isAdmin()));
        Button admin = setup(R.id.btn_admin, !isMe && meAnchor);
        // The label is set even while the button is hidden.
        admin.setText(mUser.isAdmin() ? R.string.live_admin_cancel : R.string.live_admin_set);
    }

    private Button setup(int id, boolean visible) {
        Button button = (Button) $(id);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the dialog closes even with no listener set.
        dismiss();
        if (mListener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_report) {
            mListener.doReport(mUser);
        } else if (id == R.id.btn_silent) {
            mListener.doSilent(mUser);
        } else if (id == R.id.btn_admin) {
            // No request is made here; the listener gets the user already flipped, e.g. an admin
            // comes through with is_admin 0.
            mUser.is_admin = mUser.isAdmin() ? 0 : 1;
            mListener.onAddOrCancelAdminSuccess(mUser);
        }
    }
}
