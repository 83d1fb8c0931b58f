/*
 * Runs a viewer's room on top of the shared live base: initData reads the live from the intent,
 * builds the LiveRoom from its room_id and stream url, and starts watching at once. Starting marks
 * the app as living, shows the start and loading layouts, and looks up a chat room server only
 * when no WebSocket is connected. Messages of type 13 with s at or below zero are also put on the
 * barrage layer. The living flag is cleared both when the live ends from the other side and in
 * onDestroy.
 */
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
        // Assigned before the base's initData runs, so getLiveUser, which reads mLive, can already
        // answer with the author during that call.
        mLive = (CommonVideo) getIntent().getSerializableExtra(EXTRA_LIVE);
        super.initData();
        // mUser is only checked after super.initData(); without a user or a live the activity
        // finishes before any room is built or started.
        if (mUser == null || mLive == null) {
            finish();
            return;
        }
        User anchor = getLiveUser();
        if (anchor != null) {
            tvName.setText(anchor.name);
            loadImage(ivAvatar, anchor.headurl);
        }
        // The chat room id is the live's room_id, e.g. room_id 42 gives a LiveRoom with id 42 and
        // mLiveChatRoomId 42.
        mLiveRoom = new LiveRoom(mLive.room_id, mLive.getLiveUrl());
        mLiveChatRoomId = mLiveRoom.id;
        toStartLive();
    }

    @Override
    protected void toStartLive() {
        mLiving = true;
        AppUtils.getInstance().setLiving(this, true);
        hideConnecting();
        showLiveStartLayout();
        showLoadingBackground();
        // Calling toStartLive again while the socket is open does not look up a server a second
        // time.
        if (!isWebSocketConnected()) {
            getLiveChatRoomServerIp();
        }
    }

    @Override
    protected synchronized void receiveMessageAndRefreshUI(final LiveMessage message, boolean showPush) {
        super.receiveMessageAndRefreshUI(message, showPush);
        // The base handles every message first; this only adds the barrage display, posted through
        // mHandler so the view work runs on the handler's thread.
        if (message.p == 13 && message.s <= 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBarrageAnimLayout.show(message);
                }
            });
        }
    }

    @Override
    protected User getLiveUser() {
        return mLive != null ? mLive.author : null;
    }

    @Override
    protected void doSingleTap() {
        if (!interceptIfShowingCommentOrGift()) {
            // A tap sends one love in the current colour index, but if the comment input was open
            // the tap only closes it.
            sendLiveMessageAndRefreshUI(LiveMessage.createLoveLiveMessage(mUser.id, 1, mLoveColorIndex));
        }
    }

    @Override
    protected boolean interceptIfShowingCommentOrGift() {
        // Any state other than GONE, INVISIBLE included, counts as showing.
        if (llComment.getVisibility() != View.GONE) {
            hideInputCommentView();
            return true;
        }
        return false;
    }

    @Override
    protected void doClose(boolean triggerUser) {
        // triggerUser is not read; closing always just finishes.
        finish();
    }

    @Override
    protected void passiveCloseLive() {
        AppUtils.getInstance().setLiving(this, false);
        showLiveEndLayout();
    }

    /** The card offers what the room knows of the user's admin flag: the one their rows carry. */
    @Override
    protected void onUserNameClicked(User user) {
        // Every row is scanned and the last match wins: rows from this user with m 0 then 1 leave
        // is_admin at 1; with no match is_admin stays as it was.
        if (user != null) {
            for (LiveMessage message : mItems) {
                if (message.i == user.getOriginId()) {
                    user.is_admin = message.getUser().m;
                }
            }
        }
        super.onUserNameClicked(user);
    }

    @Override
    protected void onLiveUserClicked() {
        // A null anchor is passed on to the base unchanged.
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
        // Cleared before super.onDestroy(), so leaving by any path resets the flag.
        AppUtils.getInstance().setLiving(this, false);
        super.onDestroy();
    }
}
