package qsbk.app.live.ui;

import android.view.View;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.live.R;
import qsbk.app.live.b.LiveMessage;
import qsbk.app.live.b.LiveRoom;

/**
 * A viewer's live room: the live (a CommonVideo in the extra "live") is shown by its cover image,
 * with its chat room.
 */
public class LiveActivity extends LiveBaseActivity {
    public static final String EXTRA_LIVE = "live";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live;
    }

    @Override
    protected void initData() {
        mLive = (CommonVideo) getIntent().getSerializableExtra(EXTRA_LIVE);
        super.initData();
        if (mUser == null || mLive == null) {
            finish();
            return;
        }
        User anchor = getLiveUser();
        if (anchor != null) {
            tvName.setText(anchor.name);
            loadImage(ivAvatar, anchor.headurl);
        }
        mLiveRoom = new LiveRoom(mLive.room_id, mLive.getLiveUrl());
        mLiveChatRoomId = mLiveRoom.id;
        toStartLive();
    }

    @Override
    protected void toStartLive() {
        mLiving = true;
        AppUtils.getInstance().setLiving(true);
        hideConnecting();
        showLiveStartLayout();
        showLoadingBackground();
        if (!isWebSocketConnected()) {
            getLiveChatRoomServerIp();
        }
    }

    @Override
    protected User getLiveUser() {
        return mLive != null ? mLive.author : null;
    }

    @Override
    protected void doSingleTap() {
        if (!interceptIfShowingCommentOrGift()) {
            sendLiveMessageAndRefreshUI(LiveMessage.createLoveLiveMessage(mUser.id, 1, mLoveColorIndex));
        }
    }

    @Override
    protected boolean interceptIfShowingCommentOrGift() {
        if (llComment.getVisibility() != View.GONE) {
            hideInputCommentView();
            return true;
        }
        return false;
    }

    @Override
    protected void doClose(boolean triggerUser) {
        finish();
    }

    @Override
    protected void passiveCloseLive() {
        showLiveEndLayout();
    }

    @Override
    protected void onLiveUserClicked() {
        onUserNameClicked(getLiveUser());
    }

    @Override
    protected void onCallOffHook() {
        showConnecting();
    }

    @Override
    protected void onCallIdle() {
        hideConnecting();
    }

    @Override
    protected void onDestroy() {
        if (mLiving) {
            AppUtils.getInstance().setLiving(false);
        }
        super.onDestroy();
    }
}
