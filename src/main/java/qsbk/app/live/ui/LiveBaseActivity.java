/*
 * Runs a live-room screen and its chat connection. It fetches a chat server IP over HTTP, opens a
 * WebSocket to that host, and exchanges LiveMessage objects encoded with a MessagePack-backed
 * Jackson mapper. Incoming messages go through receiveMessageAndRefreshUI, which updates counters
 * and routes each message into a show queue. Runnables posted on mHandler drain those queues into
 * the message list and the love and gift animations, and filterMessage applies control messages as
 * they are drawn. Outgoing requests go through sendLiveMessage, which queues them while
 * disconnected and keeps a 30-second heartbeat chain; reconnects back off to at most 5 seconds and
 * refetch the IP after repeated failures.
 */
package qsbk.app.live.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qiushibaike.statsdk.StatSDK;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;
import org.msgpack.jackson.dataformat.MessagePackFactory;

import qsbk.app.core.a.NetRequest;
import qsbk.app.core.c.AppUtils;
import qsbk.app.core.c.ConfigInfoUtil;
import qsbk.app.core.c.Constants;
import qsbk.app.core.c.DeviceUtils;
import qsbk.app.core.c.InputFilterWithToast;
import qsbk.app.core.c.KeyBoardUtils;
import qsbk.app.core.c.LogUtils;
import qsbk.app.core.c.NetworkUtils;
import qsbk.app.core.c.PreferenceUtils;
import qsbk.app.core.c.TimeDelta;
import qsbk.app.core.c.ToastUtil;
import qsbk.app.core.c.WindowUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.R;
import qsbk.app.live.a.GiftRankRichAdapter;
import qsbk.app.live.a.LiveMessageAdapter;
import qsbk.app.live.b.LevelUp;
import qsbk.app.live.b.LiveGiftRankItem;
import qsbk.app.live.b.LiveMessage;
import qsbk.app.live.b.LiveMessageBalance;
import qsbk.app.live.b.LiveMessageContent;
import qsbk.app.live.b.LiveMessageFilterBeauty;
import qsbk.app.live.b.LiveMessageGift;
import qsbk.app.live.b.LiveMessageGiftRankRich;
import qsbk.app.live.b.LiveMessageLargeGift;
import qsbk.app.live.b.LiveMessageLiveData;
import qsbk.app.live.b.LiveMessageLiveRoomServer;
import qsbk.app.live.b.LiveMessageRequest;
import qsbk.app.live.b.LiveRoom;
import qsbk.app.live.b.LoveLiveMessage;
import qsbk.app.live.ui.b.ShareCallback;
import qsbk.app.live.ui.b.ShareHelper;
import qsbk.app.live.utils.LiveWebSocketClient;
import qsbk.app.live.widget.BarrageLayout;
import qsbk.app.live.widget.FavorLayout;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.live.widget.LevelUpDialog;
import qsbk.app.live.widget.LoadingBar;
import qsbk.app.live.widget.OnAnimAvatarClickListener;
import qsbk.app.live.widget.OnUserCardBtnClickListener;
import qsbk.app.live.widget.SpecialGiftLayout;
import qsbk.app.live.widget.UserCardDialog;

/**
 * Abstract activity holding all shared live-room state. It acts as click and touch listener for
 * its own views, as the avatar listener for the gift and barrage layouts, and as the button
 * listener for UserCardDialog. Subclasses supply the live user, closing, tap handling, call-state
 * reactions and restarting the stream.
 */
public abstract class LiveBaseActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener,OnAnimAvatarClickListener,OnUserCardBtnClickListener{
    protected static final String TAG = LiveBaseActivity.class.getSimpleName();

    /**
     * Request code handed to the pay screen launcher in toPayActivity.
     */
    public static final int REQUEST_CODE_PAY_ACTIVITY = 103;

    /**
     * Broadcast action that makes any instance with a registered LiveReceiver finish; initData
     * sends it when AppUtils reports a live session is already running.
     */
    public static final String ACTION_STOP_LIVE = "qsbk.app.live.stopLive";

    protected static final int SHOW_LIVE_MESSAGE_DELAY_MILLIS = 100;
    /**
     * Cap in seconds for the doubling stream-retry delay in doReconnectLive, and the threshold
     * checked by the server-IP retry counter.
     */
    protected static final int LIVE_RETRY_INTERVAL = 5; //each count is 1 second
    /**
     * Cap in seconds for the chat reconnect delay: it grows 0 to 1 to 3, then 7 is clipped to 5.
     */
    protected static final int Live_CHAT_ROOM_RETRY_COUNT = 5;
    /**
     * The counter is raised in doConnectLiveChatRoom before each attempt, so the check first
     * passes when the fourth attempt in a row has not reached onConnect.
     */
    protected static final int Live_CHAT_ROOM_RECONNECT_RETRY_COUNT = 3; //直播间重连超过3次则重新获取IP
    /**
     * Enforced in mShowLiveMessageRunnable, which drops the oldest item once mItems grows past
     * this size.
     */
    protected static final int LIVE_MESSAGE_MAX_SHOW_COUNT = 200; //直播通知消息最大条数
    /**
     * Delay used when the send queue is empty, so an idle connection sends one heartbeat request
     * every 30 seconds.
     */
    private static final int HEART_BEAT_INTERVAL = 30 * 1000;
    /**
     * Time after a message with p of 12 before mLiveRoom is set to null.
     */
    protected static final long MAX_LIVE_DELAY = 5 * 1000;

    /**
     * Notice texts loaded in initData; the isLast* helpers compare them with the newest list item
     * to decide which connection notice to add next.
     */
    private String mLiveChatRoomConnecting;
    private String mLiveChatRoomConnectFailed;
    private String mLiveChatRoomConnectionLost;
    private String mLiveChatRoomFetchIpAddressFailedAndRetrying;
    /**
     * Host placed in the ws URL. When it is null or empty, the reconnect runnable fetches a new
     * host before connecting.
     */
    protected String mLiveChatRoomServerIp;
    /**
     * Set in onPreExecute and cleared in both result callbacks; getLiveChatRoomServerIp checks it
     * first so only one fetch is in flight at a time.
     */
    protected volatile boolean mLiveChatRoomServerIpLoading;
    protected long mLiveChatRoomId;
    protected User mUser;
    protected boolean mLiving;
    protected CommonVideo mLive;
    protected TextureView mCameraView;
    protected LiveRoom mLiveRoom;
    protected String mLiveStreamId;

    /**
     * Grows by one per failed IP fetch, up to 6, and gives the wait in seconds before the next
     * fetch.
     */
    protected int mLiveChatRoomServerIpRetryCount;
    /**
     * Seconds before the next reconnect. It is reset to 0 by onConnect, doubled plus one on each
     * drop, or taken from a server-switch message.
     */
    protected int mLiveChatRoomReconnectDelay = 0;
    /**
     * True while a reconnect runnable is pending, so repeated disconnect callbacks do not stack
     * several attempts.
     */
    protected boolean mLiveChatRoomReconnectDelaying = false;
    /**
     * Connect attempts since the last onConnect; statIpConnect reports it minus one, and onDestroy
     * treats a nonzero value as an unfinished attempt.
     */
    protected int mLiveChatRoomReconnectRetryCount = 0;

    /**
     * Seconds to wait before a stream retry; reset to 0 in onRestart and when the network comes
     * back.
     */
    protected int mLiveRetryCountOnError;

    /**
     * Backing list of the message adapter. Items are only added by mShowLiveMessageRunnable, which
     * caps the list at 200.
     */
    protected List<LiveMessage> mItems = new LinkedList<>();
    /**
     * Gift-rank avatars shown in the horizontal list; replaced as a whole when a message with p of
     * 22 arrives.
     */
    protected List<LiveGiftRankItem> mRichData = new ArrayList<>();

    /**
     * Requests waiting for an open socket; the send runnable polls one per run and sends a
     * heartbeat when the queue is empty.
     */
    protected LinkedBlockingDeque<LiveMessageRequest> mSendQueue = new LinkedBlockingDeque<>();
    /**
     * Requests already written to the socket. Each one is removed when an incoming message with
     * the same d arrives, either in receiveMessageAndRefreshUI or under p of 9 in filterMessage.
     */
    protected LinkedBlockingDeque<LiveMessageRequest> mSendedQueue = new LinkedBlockingDeque<>();
    /**
     * Messages waiting to be appended to the list, one per 100 ms tick.
     */
    protected LinkedBlockingDeque<LiveMessage> mShowQueue = new LinkedBlockingDeque<>();
    /**
     * Love messages waiting for FavorLayout, drained one per 100 ms tick.
     */
    protected LinkedBlockingDeque<LoveLiveMessage> mShowLoveQueue = new LinkedBlockingDeque<>();
    /**
     * Gift messages still inside their 1-second merge window; a later gift of the same kind
     * updates the queued entry instead of adding a new one.
     */
    protected LinkedBlockingDeque<LiveMessageGift> mShowGiftQueue = new LinkedBlockingDeque<>();

    /**
     * True when the last item was fully visible when scrolling stopped. New messages auto-scroll
     * only while it holds; otherwise the new-message hint is shown.
     */
    boolean mScrollToBottomRequired = true;
    /**
     * Love taps not yet sent; mSendLoveLiveMessageRunnable sends them as one request and resets
     * the count.
     */
    int mLoveCount;
    /**
     * Latest positive c_3 from any message; shown in tvGiftCount and passed to GiftRankActivity as
     * the total.
     */
    long mGiftCount;
    boolean isAlreadyShowSystemMessage;
    /**
     * Decided once in onCreate; both stat methods report only when it is true.
     */
    protected boolean mToStatLiveData = false;
    /**
     * Starts at 1 and is replaced by any positive u in an incoming message, or by the count in a
     * live-data message.
     */
    protected long mOnlineUserCount = 1;
    /**
     * Timer started before each connect attempt. statIpConnect reports it and then nulls it, so
     * each attempt is reported at most once.
     */
    protected TimeDelta mLiveChatRoomConnectedDelta;
    String mLiveChatRoomConnectSuccess;
    /**
     * Timer started before each IP fetch; statIpSelect reports it and then nulls it.
     */
    protected TimeDelta mLiveChatRoomServerIpDelta;

    /**
     * Per-user-id sets that let enter, share and follow messages, and the first love message,
     * appear in the list only once for each user.
     */
    private Map<Long, Boolean> mEnterCountMap = new HashMap<>();
    private Map<Long, Boolean> mShareCountMap = new HashMap<>();
    private Map<Long, Boolean> mLoveCountMap = new HashMap<>();
    private Map<Long, Boolean> mFollowCountMap = new HashMap<>();
    protected Map<String, String> mImageTemplateMap = new HashMap<>();
    /**
     * Avatar URLs keyed as id_origin. Gift messages and the avatar request fill it, and
     * getRichDataAvatarCache reads it.
     */
    Map<String, String> mAvatarCacheMap = new HashMap<>();

    /**
     * Colour index from 1 to 10 sent with love requests; picked in initData.
     */
    protected int mLoveColorIndex = 0;
    /**
     * Subtracted from the keyboard height when the message list and comment bar are positioned; it
     * stays 0 unless a subclass sets it.
     */
    protected int mNavigationHideHeight = 0;

    /**
     * Set lazily to 10 dp on the first keyboard change, then reused.
     */
    private int mCommentMargin;
    private int mCommentOffset;

    /**
     * Registered in initData and unregistered in onDestroy only if it was created.
     */
    private BroadcastReceiver mLiveReceiver;
    protected UserCardDialog mUserCardDialog;

    protected GestureDetectorCompat mGestureDetector;

    /**
     * Set on ShareHelper in onResume and removed in onDestroy. Only a successful share posts a
     * share message to the room.
     */
    private ShareCallback mShareCallback = new ShareCallback() {

        @Override
        public void onShareSuccess(String action, int channel) {
            doSendShare();
        }

        @Override
        public void onShareFail(String action, int channel) {
        }

        @Override
        public void onShareCancel(String action, int channel) {
        }

        @Override
        public void onShareTokenErr(String action) {
        }
    };

    /**
     * Moves at most one message per run from mShowQueue into mItems and reposts itself every 100
     * ms while more remain, so a burst is drawn one by one. filterMessage runs here on the main
     * thread, so control messages take effect when they reach the front of the queue.
     */
    Runnable mShowLiveMessageRunnable = new Runnable() {
        @Override
        public void run() {
            LiveMessage message = mShowQueue.poll();
            if (message != null && !filterMessage(message)) {
                mItems.add(message);
                // For example, appending the 201st item removes index 0, which leaves exactly 200
                // items.
                if (mItems.size() > LIVE_MESSAGE_MAX_SHOW_COUNT) {
                    mItems.remove(0);
                }
            }
            // Refreshes even when nothing was added; onAddOrCancelAdminSuccess relies on this to
            // redraw changed items.
            mAdapter.notifyDataSetChanged();
            // Auto-scroll is used only while the user is at the bottom; otherwise the hint
            // visibility is recomputed.
            if (mScrollToBottomRequired) {
                scrollToBottom();
            } else {
                mHandler.post(mShowBottomHasNewMessageRunnable);
            }
            if (!mShowQueue.isEmpty()) {
                mHandler.postDelayed(this, SHOW_LIVE_MESSAGE_DELAY_MILLIS);
            }
        }
    };

    /**
     * Hands one queued love message per 100 ms tick to FavorLayout so the animations do not all
     * start at once.
     */
    private Runnable mShowLoveLiveMessageRunnable = new Runnable() {
        @Override
        public void run() {
            LoveLiveMessage message = mShowLoveQueue.poll();
            if (message != null) {
                mFavorAnimLayout.addFavor(message);
            }
            if (!mShowLoveQueue.isEmpty()) {
                mHandler.postDelayed(this, SHOW_LIVE_MESSAGE_DELAY_MILLIS);
            }
        }
    };

    /**
     * Scheduled 1.1 s after each gift message. It drops queued gifts whose showTime is at least 1
     * second old, so a later gift of the same kind starts a new entry. Removing through the deque
     * while iterating does not throw, because its iterator is weakly consistent.
     */
    private Runnable mShowGiftLiveMessageRunnable = new Runnable() {
        @Override
        public void run() {
            // 移除已显示完的连送礼物
            long now = System.currentTimeMillis();
            for (LiveMessageGift gift : mShowGiftQueue) {
                if (gift.m == null || now - gift.m.showTime >= 1000) {
                    mShowGiftQueue.remove(gift);
                }
            }
        }
    };

    /**
     * Shows the new-message hint only while the list is not pinned to the bottom.
     */
    Runnable mShowBottomHasNewMessageRunnable = new Runnable() {
        @Override
        public void run() {
            tvHasNewMessage.setVisibility(mScrollToBottomRequired ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * One step of the send loop. sendLiveMessage reposts this runnable after every send, so the
     * loop keeps itself going after onConnect first posts it.
     */
    Runnable mSendLiveMessageRunnable = new Runnable() {
        @Override
        public void run() {
            LiveMessageRequest request = mSendQueue.poll();
            if (request == null) {
                //心跳
                request = LiveMessage.createHeartBeatMessage(mLiveChatRoomId);
            }
            sendLiveMessage(request);
        }
    };

    /**
     * Sends all taps gathered since the last run as one love request, then clears the count; it
     * does nothing when no taps are pending.
     */
    Runnable mSendLoveLiveMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLoveCount > 0) {
                sendLiveMessage(LiveMessage.createLoveLiveMessage(mUser.id, mLoveCount, mLoveColorIndex));
                mLoveCount = 0;
            }
        }
    };

    /**
     * Posted by doReconnectLiveChatRoom. With no IP it clears the delaying flag and fetches one,
     * and a successful fetch connects; otherwise it connects directly, and doConnectLiveChatRoom
     * clears the flag itself.
     */
    private Runnable mLiveChatRoomReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(mLiveChatRoomServerIp)) {
                mLiveChatRoomReconnectDelaying = false;
                getLiveChatRoomServerIp();
            } else {
                doConnectLiveChatRoom();
            }
        }
    };

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected int getStatusBarColor() {
        return R.color.transparent;
    }

    /**
     * Binds views and listeners. The keyboard layout listener is registered first, and the touch
     * view and message list both forward touches to onTouch.
     */
    @Override
    protected void initView() {
        setKeyboadHiddenChangedListener();

        mCameraView = (TextureView)findViewById(R.id.textureview);

        mTouchView = (FrameLayout)findViewById(R.id.touch_view);
        // Clickable so the view receives the whole touch sequence for the gesture detector.
        mTouchView.setClickable(true);
        mTouchView.setOnTouchListener(this);

        ivConnecting = (LoadingBar)findViewById(R.id.iv_connecting);
        ivBackground = (ImageView) findViewById(R.id.iv_background);
        dynamicAdjustContain = (LinearLayout) findViewById(R.id.dynamic_adjust_position_contain);

        llLiveUserInfo = (LinearLayout) findViewById(R.id.ll_live_user_info);
        llLiveUserInfo.setOnClickListener(this);
        ivAvatar = (ImageView)findViewById(R.id.iv_avatar);
        tvName = (TextView)findViewById(R.id.tv_name);
        tvGiftCount = (TextView)findViewById(R.id.tv_gift_card_count);
        tvGiftCount.setOnClickListener(this);

        llLiving = (LinearLayout) findViewById(R.id.ll_living);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mChatRoomBg = findViewById(R.id.live_chatroom_bg);
        tvOnlineUserCount = (TextView) findViewById(R.id.tv_online_user_count);
        btnFollowAnchor = (TextView) findViewById(R.id.btn_follow_anchor);
        flFollowAnchor = (FrameLayout) findViewById(R.id.fl_follow_anchor);
        flFollowAnchor.setOnClickListener(this);

        tvHasNewMessage = (TextView) findViewById(R.id.tv_has_new_message);
        tvHasNewMessage.setOnClickListener(this);

        llAction = (LinearLayout) findViewById(R.id.ll_action);
        btnClose = (ImageView) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
        btnGift = (ImageView) findViewById(R.id.btn_gift);
        btnGift.setOnClickListener(this);
        btnComment = (ImageView) findViewById(R.id.btn_comment);
        btnComment.setOnClickListener(this);
        btnShare = (ImageView) findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
        btnMore = (ImageView) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);

        llComment = (RelativeLayout) findViewById(R.id.ll_comment);
        llBarrageSwitch = (LinearLayout) findViewById(R.id.ll_barrage_switch);
        llBarrageSwitch.setOnClickListener(this);
        tvBarrageSwitch = (TextView) findViewById(R.id.tv_barrage_switch);
        etComment = (CommonEditText) findViewById(R.id.et_comment);
        // Any editor action, including the IME send key, sends the comment and consumes the event.
        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                doSendComment();
                return true;
            }
        });
        btnSendComment = (Button) findViewById(R.id.btn_send);
        btnSendComment.setOnClickListener(this);

        mFavorAnimLayout = (FavorLayout) findViewById(R.id.fl_favor_anim);
        mGiftAnimLayout = (GiftLayout) findViewById(R.id.fl_gift_anim);
        mBarrageAnimLayout = (BarrageLayout) findViewById(R.id.fl_barrage_anim);
        mLargeGiftAnimLayout = (LargeGiftLayout) findViewById(R.id.fl_large_gift_anim);
        mSpecialGiftAnimLayout = (SpecialGiftLayout) $(R.id.sp_gift);
        // Avatar taps on gift, barrage and large-gift animations all end in onAnimAvatarClick.
        mGiftAnimLayout.setOnGiftAvatarClickListener(this);
        mBarrageAnimLayout.setOnBarrageAvatarClickListener(this);
        mLargeGiftAnimLayout.setOnGiftAvatarClickListener(this);

        llLiveEnd = (LinearLayout) findViewById(R.id.ll_live_end);
        mLiveDataLayout = (RelativeLayout) findViewById(R.id.layout_live_data);
        tvLiveDuration = (TextView) findViewById(R.id.tv_live_duration);
        tvLiveUserCount = (TextView) findViewById(R.id.tv_live_user_count);
        tvLiveLikeCount = (TextView) findViewById(R.id.tv_live_like_count);
        tvLiveGiftCount = (TextView) findViewById(R.id.tv_live_gift_count);
        btnFollowed = (Button) findViewById(R.id.btn_followed);
        btnFollow = (Button) findViewById(R.id.btn_follow);
        btnFollow.setOnClickListener(this);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        mLiveGiftrankRichRecyclerView = (RecyclerView) findViewById(R.id.live_giftrank_rich);

        // Pushes these views below a transparent status bar.
        AppUtils.addSupportForTransparentStatusBarMargin(dynamicAdjustContain);
        AppUtils.addSupportForTransparentStatusBarMargin(tvGiftCount);

        llTipsFollowAnchor = (LinearLayout) findViewById(R.id.tips_follow);
        AppUtils.addSupportForTransparentStatusBarMargin(llTipsFollowAnchor);

        //1分钟后显示关注主播提示
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                User liveUser = getLiveUser();
                if(isOnResume && mUser != null && liveUser != null && !liveUser.is_follow
                        && !isAnchor(mUser.getOriginId(),mUser.getOrigin())) {
                    llTipsFollowAnchor.setVisibility(View.VISIBLE);
                }
            }
        }, 1 * 60 * 1000);

        tvStat = (TextView) findViewById(R.id.tv_stat);
        // A long press toggles the saved show_live_info flag that isShowLiveInfoCommand reads.
        tvStat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceUtils.instance().putBoolean("show_live_info", !isShowLiveInfoCommand());
                return true;
            }
        });
    }

    /**
     * Defaults to false when the preference was never written.
     */
    protected boolean isShowLiveInfoCommand() {
        return PreferenceUtils.instance().getBoolean("show_live_info",false);
    }

    /**
     * Hides the tip and button before the request is sent; the follow state is updated only in the
     * success callback.
     */
    private void doFollowAnchor() {
        llTipsFollowAnchor.setVisibility(View.GONE);
        btnFollowAnchor.setVisibility(View.GONE);

        // Read once and captured, so the request and callback use the same user even if the live
        // user changes later.
        final User liveUser = getLiveUser();

        NetRequest.getInstance().post("http://api.streaming.example/user/follow", new NetRequest.SimpleCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("follow_uid", String.valueOf(liveUser.id));
                return params;
            }

            @Override
            public void onSuccess(JSONObject response) {
                onFollowAnchorSuccess(liveUser);
            }

        }, "follow", true);
    }

    /**
     * Same request as doFollowAnchor, made from the live-end screen; the buttons switch to the
     * followed state before the request completes.
     */
    private void doFollowAnchorOnLiveClose() {
        btnFollow.setVisibility(View.GONE);
        btnFollowed.setVisibility(View.VISIBLE);

        final User liveUser = getLiveUser();

        NetRequest.getInstance().post("http://api.streaming.example/user/follow", new NetRequest.SimpleCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("follow_uid", String.valueOf(liveUser.id));
                return params;
            }

            @Override
            public void onSuccess(JSONObject response) {
                onFollowAnchorSuccess(liveUser);
            }

        }, "follow", true);
    }

    /**
     * Acts only when the followed user is the current anchor per isAnchor. It marks the live user
     * followed, hides the tip and button, and sends a follow message carrying the followed user's
     * origin_id.
     */
    public void onFollowAnchorSuccess(User user) {
        if(isAnchor(user.getOriginId(),user.getOrigin())){
            getLiveUser().is_follow = true;
            llTipsFollowAnchor.setVisibility(View.GONE);
            btnFollowAnchor.setVisibility(View.GONE);
            sendLiveMessageAndRefreshUI(LiveMessage.createFollowMessage(mUser.id, user.origin_id));
        }
    }

    /**
     * Takes the last digit of the clock plus one, giving 1 to 10; for example, a time ending in 7
     * gives 8.
     */
    protected int genRandomLoveColorIndex(){
        return (int) (System.currentTimeMillis()%10+1);
    }

    /**
     * Runs after initView, because it uses the bound views. It also sets up the gesture detector,
     * lists, input filter, receivers, phone listener, mapper and notice strings.
     */
    @Override
    protected void initData() {
        // Sent before this activity registers its own LiveReceiver further down.
        if(AppUtils.getInstance().isLiving()){
           sendBroadcast(new Intent(ACTION_STOP_LIVE));
        }

        mUser = getCurrentUser();
        // Without a logged-in user the screen finishes right away and the rest of setup is
        // skipped; onDestroy's null checks on the receiver and phone listener cover that case.
        if(mUser == null){
            finish();
            return;
        }
        mUser.origin = Constants.SOURCE;

        // Only single taps are used, and they go to the subclass's doSingleTap. Every callback
        // returns false, so the views keep their own touch handling.
        mGestureDetector = new GestureDetectorCompat(this,new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                try {
                    // Wrapped so that an exception in a subclass tap handler is only printed.
                    doSingleTap();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });


        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // stackFromEnd keeps the newest messages at the bottom even when the list is short.
        mLinearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new LiveMessageAdapter(getActivity(), mItems);
        // The only item click handled is the pay tip row, which opens the pay screen.
        mAdapter.setOnItemClickLitener(new LiveMessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                if(view.getId() == R.id.ll_live_message_pay_tips){
                    toPayActivity();
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOnTouchListener(this);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();
                    int lastCompleteItemPosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                    int itemCount = mLinearLayoutManager.getItemCount();
                    // Only an idle list updates the flag; for example, 50 items with index 49
                    // fully visible sets it to true.
                    mScrollToBottomRequired = lastCompleteItemPosition == itemCount - 1;

                    if(mScrollToBottomRequired
                            || (firstVisibleItemPosition == 0 && lastVisibleItemPosition == 0)//没有滚动历史消息，直接更新
                            ){
                        // Otherwise the hint stays as the show runnable last set it.
                        mHandler.postDelayed(mShowBottomHasNewMessageRunnable, 0);
                    }

                } else { // 非空闲状态
                    // While the list is being dragged or is settling, a pending hint update is
                    // cancelled.
                    if (mShowBottomHasNewMessageRunnable!=null){
                        mHandler.removeCallbacks(mShowBottomHasNewMessageRunnable);
                    }
                }
            }
        });

        //送礼排行头像列表
        mRichLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
        // Any tap on a rich-list avatar opens the full gift ranking.
        mLiveGiftrankRichRecyclerView.setLayoutManager(mRichLayoutManager);
        mGiftRichAdapter = new GiftRankRichAdapter(this, mRichData);
        mLiveGiftrankRichRecyclerView.setAdapter(mGiftRichAdapter);
        mLiveGiftrankRichRecyclerView.setHasFixedSize(true);
        mGiftRichAdapter.setOnItemClickLitener(new GiftRankRichAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                goToGiftRank();

            }
        });

        // Caps the comment length at 60 characters; InputFilterWithToast receives the too-long
        // message resource.
        InputFilter[] filters = {
                new InputFilterWithToast(60, R.string.comment_too_long)
        };
        etComment.setFilters(filters);

        // Connectivity changes drive reconnects through LiveReceiver, and ACTION_STOP_LIVE
        // finishes this screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(ACTION_STOP_LIVE);
        mLiveReceiver = new LiveReceiver();
        registerReceiver(mLiveReceiver, filter);

        //电话
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null){
            tm.listen(mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    if(state == TelephonyManager.CALL_STATE_IDLE){//没打电话
                        onCallIdle();
                    }else if(state == TelephonyManager.CALL_STATE_OFFHOOK){//拨打电话
                        onCallOffHook();
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Shows the starting counts: 1 online user and a gift count of 0.
        refreshOnlineUserAndGiftCount();

        // The same mapper encodes requests and decodes frames. Unknown properties are ignored, so
        // extra fields from the server do not fail parsing.
        mObjectMapper = new ObjectMapper(new MessagePackFactory());
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Cached once, because the connection notices are later compared by equals against list
        // item content.
        mLiveChatRoomFetchIpAddressFailedAndRetrying = getString(R.string.live_chat_room_fetch_ip_address_failed_and_retrying);
        mLiveChatRoomConnecting = getString(R.string.live_chat_room_connecting);
        mLiveChatRoomConnectFailed = getString(R.string.live_chat_room_connect_failed);
        mLiveChatRoomConnectionLost = getString(R.string.live_chat_room_connection_lost);
        mLiveChatRoomConnectSuccess = getString(R.string.live_chat_room_connect_success);

        mLoveColorIndex = genRandomLoveColorIndex();

        // Sets the switch's visibility, padding and input hint from the saved value and the remote
        // flag.
        showBarrageSwitch();
    }

    private User getCurrentUser() {
        return AppUtils.getInstance().getUserInfoProvider().getUser();
    }

    /**
     * Barrage needs both the saved switch and the remote flag; with the flag closed,
     * showBarrageSwitch also hides the switch.
     */
    private boolean isBarrageOn() {
        return isBarrageOn(getBarrageSwitchStatus()) && ConfigInfoUtil.instance().isOpen("a");
    }

    private void showBarrageSwitch() {
        if(ConfigInfoUtil.instance().isOpen("a")){
            showBarrageSwitch(getBarrageSwitchStatus());
        }else{
            llBarrageSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Anything other than the exact value on counts as off, and the default is off.
     */
    private String getBarrageSwitchStatus() {
        return PreferenceUtils.instance().getString("live_barrage_switch","off");
    }

    private boolean isBarrageOn(String status) {
        return "on".equals(status);
    }

    /**
     * Flips the saved value, updates the view first, then stores the new value.
     */
    private void doTriggerBarrageSwitch() {
        String barrageStatus = isBarrageOn(getBarrageSwitchStatus())?"off":"on";
        showBarrageSwitch(barrageStatus);

        PreferenceUtils.instance().putString("live_barrage_switch",barrageStatus);
    }

    /**
     * Selected state, padding side and input hint change together with the status.
     */
    private void showBarrageSwitch(String status) {
        boolean barrageOn = isBarrageOn(status);
        tvBarrageSwitch.setSelected(barrageOn);
        if(barrageOn){
            tvBarrageSwitch.setPadding(WindowUtils.dp2Px(6), 0, 0, 0);
            etComment.setHint(R.string.live_barrage_hint);
        }else{
            tvBarrageSwitch.setPadding(0, 0, WindowUtils.dp2Px(6), 0);
            etComment.setHint(R.string.comment_hint);
        }
    }

    /**
     * Formats seconds as mm : ss, or as hh : mm : ss from 3600 on. For example, 45 gives 00 : 45,
     * 125 gives 02 : 05, and 3725 gives 01 : 02 : 05.
     */
    private String formatDuration(long duration) {
        StringBuilder str = new StringBuilder();
        if(duration >= 60){
            int min =(int) (duration / 60);
            if(min>=60){
                int hour = min / 60;
                if(hour < 10){
                    str.append("0");
                }
                str.append(hour).append(" : ");
                // Leaves only the minutes within the current hour; for 3725, 62 minutes become 2
                // after 1 hour is taken out.
                min -= hour *60;
            }
            if(min < 10){
                str.append("0");
            }
            str.append(min).append(" : ");
        }else{
            str.append("00").append(" : ");
        }

        int sec =(int) (duration % 60);
        if (sec < 10){
            str.append("0");
        }
        str.append(sec);

        return str.toString();
    }

    /**
     * Routes clicks by view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_live_user_info) {
            onLiveUserClicked();
        } else if (id == R.id.btn_close) {
            doClose(true);
        } else if (id == R.id.btn_gift) {
            doGift();
        } else if (id == R.id.btn_comment) {
            doComment();
        } else if (id == R.id.btn_share) {
            doShare();
        } else if (id == R.id.btn_more) {
            doMore();
        }else if (id == R.id.tv_gift_card_count) {
            goToGiftRank();
        }else if (id == R.id.btn_send) {
            doSendComment();
        }else if (id == R.id.btn_follow) {
            doFollowAnchorOnLiveClose();
        }else if (id == R.id.btn_confirm) {
            doConfirm();
        }else if (id == R.id.tv_has_new_message) {
            // Tapping the hint re-pins the list to the bottom and scrolls there at once.
            tvHasNewMessage.setVisibility(View.GONE);
            mScrollToBottomRequired = true;
            scrollToBottom();
        }else if (id == R.id.ll_barrage_switch) {
            doTriggerBarrageSwitch();
        }else if (id == R.id.fl_follow_anchor) {
            doFollowAnchor();
        }
    }

    /**
     * Returns without navigating while either user is unknown.
     */
    protected void goToGiftRank() {
        User liveUser = getLiveUser();
        if(liveUser== null || mUser==null){
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, GiftRankActivity.class);
        intent.putExtra("user", liveUser);
        intent.putExtra("is_anchor", isAnchor(mUser.getOriginId(),mUser.getOrigin()));
        intent.putExtra("total", mGiftCount);
        startActivity(intent);
    }

    /**
     * Empty hooks for subclasses; the base class does nothing for the more, gift and exit actions.
     */
    protected void doMore() {
    }

    /**
     * Default confirm on the live-end screen just closes it.
     */
    protected void doConfirm() {
        finish();
    }

    protected void doShare() {
        AppUtils.getInstance().getUserInfoProvider().toShare(getActivity(),mLive);
    }

    protected void doGift() {

    }

    /**
     * The text is set in a runnable posted to mHandler, so the views are updated on the handler's
     * thread whatever thread calls this.
     */
    private void refreshOnlineUserAndGiftCount(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tvOnlineUserCount.setText(String.format(getString(R.string.live_online_user_count), mOnlineUserCount));
                tvGiftCount.setText(getString(R.string.live_gift_card_count,  mGiftCount));
            }
        });
    }

    protected void doComment() {
        showInputCommentView();
    }

    protected abstract void doSingleTap();

    /**
     * Called with true from the close button and false from the back key.
     */
    protected abstract void doClose(boolean triggerUser);

    protected void doSendShare() {
        sendLiveMessageAndRefreshUI(LiveMessage.createShareMessage(mUser.id));
    }

    protected void doSendExitMsg() {
    }

    /**
     * Trims the input and rejects an empty result. It then opens diagnostics, sends a paid
     * barrage, or sends a plain comment, depending on the content and the barrage switch.
     */
    protected void doSendComment() {
        String content = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtil.Short(R.string.empty_input);
            return;
        }

        // This exact text opens NetworkDiagnosisActivity with the live URL and is not sent to the
        // room.
        if ("@@ping".equals(content)) {
            Intent intent = new Intent(this, NetworkDiagnosisActivity.class);
            intent.putExtra("url", mLive.getLiveUrl());
            startActivity(intent);
        } else {
            if (isBarrageOn()) {
                // A barrage costs the configured price; with too little balance, the pay dialog is
                // shown and nothing is sent.
                if(isInsufficientBalance(ConfigInfoUtil.instance().getBarragePrice())){
                    showToPayDialog();
                }else{
                    sendLiveMessageAndRefreshUI(LiveMessage.createBarrageMessage(mUser.id, content));
                }
            }else {
                sendLiveMessageAndRefreshUI(LiveMessage.createCommentMessage(mUser.id, content));
            }
            // Cleared in every non-diagnostic branch, including the one that only showed the pay
            // dialog.
            etComment.setText("");
        }
    }

    /**
     * True only when the stored balance is strictly below the price; an equal balance is enough.
     */
    protected boolean isInsufficientBalance(long balance) {
        return AppUtils.getInstance().getUserInfoProvider().getBalance() < balance;
    }

    /**
     * Only the positive button acts, opening the pay screen; cancelling just closes the dialog.
     */
    protected void showToPayDialog(){
        SimpleDialog dialog = new SimpleDialog(R.style.SimpleDialog) {
            @Override
            public void onDialogViewClick(int id) {
                if(id == DialogInterface.BUTTON_POSITIVE){
                    toPayActivity();
                }
            }
        };
        dialog.message(getString(R.string.live_balance_not_sufficient_hint))
                .title(getString(R.string.live_balance_not_sufficient))
                .positiveAction(getString(R.string.live_charge))
                .negativeAction(getString(R.string.setting_cancel));
        AppUtils.showDialogFragment(this, dialog);
    }

    public void toPayActivity() {
        AppUtils.getInstance().getUserInfoProvider().toPay(getActivity(),REQUEST_CODE_PAY_ACTIVITY);
    }

    /**
     * Cancels any pending reconnect and clears the delaying flag first, so a direct call and a
     * scheduled one cannot both run.
     */
    protected void doConnectLiveChatRoom(){
        mHandler.removeCallbacks(mLiveChatRoomReconnectRunnable);
        mLiveChatRoomReconnectDelaying = false;

        // Returns when a socket is open or still opening, so repeated triggers never build a
        // second client.
        if(isWebSocketConnected() || isWebSocketConnecting() || isFinishing()){
            return;
        }

        // Adds a connecting notice only after an IP-fetch failure or once the backoff delay is
        // above 1 second, and never right after another connecting or success notice.
        if((isLastFetchIpAddressFailedMessage() || isRequiredShowLiveConnectMessage()) && !isLastConnectingMessage() && !isLastConnectSuccessMessage()) {
            receiveMessageAndRefreshUI(LiveMessage.createConnectMessage(mLiveChatRoomConnecting));
        }

        String liveRoomAccessUrl = getLiveRoomAccessUrl(mLiveChatRoomId, mLiveChatRoomServerIp);

        // Counted before connecting, so statIpConnect subtracts one; a success on the first
        // attempt reports 0.
        mLiveChatRoomReconnectRetryCount++;
        mLiveChatRoomConnectedDelta = new TimeDelta();
        mWebSocketClient = new LiveWebSocketClient(URI.create(liveRoomAccessUrl), new LiveWebSocketClient.Listener() {
            @Override
            public void onDisconnect(final int code, final String reason) {
                LogUtils.d(TAG, "live disconnect: " + reason + "," + code);
                // Every disconnect goes through the backoff logic; doReconnectLiveChatRoom ignores
                // it when the screen is paused or the live has ended.
                doReconnectLiveChatRoom();
            }

            @Override
            public void onConnect() {
                LogUtils.d(TAG, "live connected(" + mLiveChatRoomId + ")");

                // Stats are reported before the counters reset, so the attempt count is still
                // available.
                statIpConnect("success");
                receiveMessageAndRefreshUI(LiveMessage.createConnectMessage(mLiveChatRoomConnectSuccess));

                //重置重连延时
                mLiveChatRoomReconnectDelay = 0;
                mLiveChatRoomReconnectRetryCount = 0;

                // Restarts the send loop, which flushes requests queued while disconnected and
                // then falls back to heartbeats.
                mHandler.post(mSendLiveMessageRunnable);
            }

            @Override
            public void onMessage(byte[] data) {

                //页面不可见或直播结束时丢弃消息
                if(!isOnResume || !mLiving || isFinishing()){
                    return;
                }

                if(data!=null){
                    try {
                        // The whole frame is parsed as a LiveMessage; a parse error is only
                        // printed and the frame is dropped.
                        LiveMessage message = mObjectMapper.readValue(data,0,data.length, LiveMessage.class);
                        receiveMessageAndRefreshUI(message);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, null);
        mWebSocketClient.connect();
    }

    private boolean isWebSocketConnecting() {
        return mWebSocketClient != null && mWebSocketClient.isConnecting();
    }

    final boolean isWebSocketConnected() {
        return mWebSocketClient != null && mWebSocketClient.isConnected();
    }

    /**
     * True once the delay is above 1, meaning from the second drop in a row: delays of 1, 3 and 5
     * give notices only at 3 and 5.
     */
    protected boolean isRequiredShowLiveConnectMessage(){
        return mLiveChatRoomReconnectDelay > 1;
    }

    protected void doDisconnectLiveChatRoom(){
        doDisconnectLiveChatRoom(true);
    }

    /**
     * Nulls the reference after disconnecting, so the connection checks report false and the next
     * connect builds a new client.
     */
    protected void doDisconnectLiveChatRoom(final boolean userInitiative){
        if (mWebSocketClient != null) {
            mWebSocketClient.disconnect();
            mWebSocketClient = null;
        }
    }

    protected void doReconnectLiveChatRoom() {
        doReconnectLiveChatRoom(false);
    }

    /**
     * Schedules the next connect attempt. serverChanged uses a delay supplied by the server;
     * otherwise the delay grows with each drop.
     */
    protected void doReconnectLiveChatRoom(boolean serverChanged) {
        LogUtils.d(TAG, "live chat room reconnect preparing... " + mLiveChatRoomReconnectDelay);
        // Nothing is scheduled unless the live is running, the screen is resumed and not
        // finishing.
        if (!mLiving || isFinishing() || !isOnResume) {
            return;
        }

        // Waits for the delay set from the server message, then resets it to 0 so a later drop
        // restarts the backoff at 1 second.
        if (serverChanged) {
            mHandler.postDelayed(mLiveChatRoomReconnectRunnable, mLiveChatRoomReconnectDelay * 1000);
            mLiveChatRoomReconnectDelay = 0;
            mLiveChatRoomReconnectDelaying = true;
        } else if (!mLiveChatRoomReconnectDelaying && !isWebSocketConnected()) {
            mLiveChatRoomReconnectDelaying = true;
            // After more than three attempts without a connect, the IP is dropped and the backoff
            // restarts, so the runnable fetches a new host.
            if (mLiveChatRoomReconnectRetryCount > Live_CHAT_ROOM_RECONNECT_RETRY_COUNT) {
                mLiveChatRoomReconnectDelay = 0;
                mLiveChatRoomReconnectRetryCount = 0;
                mLiveChatRoomServerIp = null;
            }

            // Grows 0 to 1, 1 to 3, and 3 to 7, which the next check clips to 5; once at 5 it
            // stays there, since 5 is not below the cap.
            if (mLiveChatRoomReconnectDelay < Live_CHAT_ROOM_RETRY_COUNT) {
                mLiveChatRoomReconnectDelay = 2 * mLiveChatRoomReconnectDelay + 1;
            }
            if (mLiveChatRoomReconnectDelay > Live_CHAT_ROOM_RETRY_COUNT) {
                mLiveChatRoomReconnectDelay = Live_CHAT_ROOM_RETRY_COUNT;
            }

            // Adds a notice only when the list has items, the delay is above 1, no socket is
            // opening, and the newest notice is not already a failure. It reports failed if the
            // last notice was connecting, and lost otherwise.
            if (mItems.size() > 0 && isRequiredShowLiveConnectMessage() && !isWebSocketConnecting()
                    && !isLastFetchIpAddressFailedMessage() && !isLastConnectFailedMessage()) {
                receiveMessageAndRefreshUI(LiveMessage.createConnectMessage(isLastConnectingMessage()
                        ? mLiveChatRoomConnectFailed : mLiveChatRoomConnectionLost));
            }
            mHandler.postDelayed(mLiveChatRoomReconnectRunnable, mLiveChatRoomReconnectDelay * 1000);
        }
    }

    /**
     * The base class only shows the loading bar while the anchor is away.
     */
    protected void doAnchorSuspend(){
        showConnecting();
    }

    /**
     * Shows the loading bar and asks the subclass to start the live again after 5 seconds.
     */
    protected void doAnchorContinue(){
        showConnecting();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toStartLive();
            }
        }, 5*1000);
    }

    /**
     * Encodes the request with the MessagePack mapper; on a processing error it prints the error
     * and returns null.
     */
    private byte[] toFormatLiveMessage(LiveMessageRequest request) {
        byte[] data = null;
        try {
            data = mObjectMapper.writeValueAsBytes(request);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return data;
    }

    protected void receiveMessageAndRefreshUI(LiveMessage message) {
        receiveMessageAndRefreshUI(message,true);
    }

    /**
     * Synchronized on the activity, since it is entered from WebSocket listener callbacks as well
     * as from UI code. It updates counters, clears matched sent requests, and routes each message
     * to the love, gift, rank or text queue.
     */
    protected synchronized void receiveMessageAndRefreshUI(LiveMessage message, boolean showPush){

        // Any message with a positive s is ignored entirely, before any counter changes.
        if(message.s > 0 ){
            return;
        }

        // Counters change only on positive values, so a message without them keeps the last known
        // numbers.
        if(message.u > 0){
            mOnlineUserCount = message.u;
        }

        if(message.c_3 > 0){
            mGiftCount = message.c_3;
        }

        refreshOnlineUserAndGiftCount();

        long userId = message.getUserId();

        // For pushed messages whose p is outside this list, a p of 3 with a user id enters the
        // text list once per user, and sent requests with the same d are cleared.
        if(showPush && message.p != -1 && message.p != 4 && message.p != 8
                && message.p != 9 && message.p != 11 && message.p != 25
                && message.p != 13 && message.p != 14
                && message.p != 17 && message.p != 18){
            if(message.p == 3 && userId > 0){
                LoveLiveMessage loveLiveMessage = (LoveLiveMessage) message;
                // A zero colour index is taken from the sender: i mod 10 plus 1, so i of 1234
                // gives 5.
                if(loveLiveMessage.m != null && loveLiveMessage.m.t == 0){
                    loveLiveMessage.m.t = (int) (message.i%10+1);
                }
                if(!mLoveCountMap.containsKey(userId)){
                    mLoveCountMap.put(userId,true);
                    // The delay is 0 when the queue was empty and 100 ms otherwise, which keeps
                    // the draw pace of the running chain.
                    mHandler.postDelayed(mShowLiveMessageRunnable, mShowQueue.isEmpty() ? 0 : SHOW_LIVE_MESSAGE_DELAY_MILLIS);
                    mShowQueue.add(message);
                }
            }
            if(mSendedQueue.size() > 0) {
                for (LiveMessageRequest request : mSendedQueue) {
                    // A matching d means the request came back from the server. For a p of 3 the
                    // method stops here, so that message never reaches the love animation queue.
                    if (message.d == request.d) {
                        mSendedQueue.remove(request);
                        if(message.p == 3){
                            return;
                        }
                    }
                }
            }
        }

        // 退出及心跳消息不显示
        if (message.p == 7 || message.p == 8 || message.p == 10) {
            return;
        }

        // Stores the new balance in the user provider and lets the subclass update its balance
        // view; the message goes to no queue.
        if (message.p == 14) {
            LiveMessageBalance balance = (LiveMessageBalance) message;
            if(balance.m != null){
                AppUtils.getInstance().getUserInfoProvider().setBalance(balance.m.c);
                setBalanceView(balance.m.c);
            }
        } else if (message.p == 3) { //赠送爱心，特殊处理
            // Love messages only animate; apart from the per-user first one queued above, they
            // never enter the text list.
            mHandler.postDelayed(mShowLoveLiveMessageRunnable, mShowLoveQueue.isEmpty() ? 0 : SHOW_LIVE_MESSAGE_DELAY_MILLIS);
            mShowLoveQueue.add((LoveLiveMessage) message);
        } else if (message.p == 22) {
            // The rich list is replaced on mHandler, then cached or fetched avatars are filled in.
            LiveMessageGiftRankRich giftRankRich = (LiveMessageGiftRankRich) message;
            if(giftRankRich.m!=null){
                final List<LiveGiftRankItem> richList = giftRankRich.m.r;
                if(richList!=null && richList.size() >0){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRichData.clear();
                            mRichData.addAll(richList);
                            mGiftRichAdapter.notifyDataSetChanged();
                            getRichDataAvatarCache();
                        }
                    });
                }
            }
        } else {
            boolean isRepeated;
            if (message.p == 6) {
                //收到送礼，显示动效
                final LiveMessageGift liveMessageGift = (LiveMessageGift) message;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGiftAnimLayout.show(liveMessageGift);
                    }
                });
                // Merges into a queued gift with the same i and gd, copying the count, showTime
                // and m.u.l. For example, queued c 5 and incoming c 6 merge. An incoming c of 1
                // against a queued count above 2 is not merged.
                boolean merged = false;
                for (LiveMessageGift giftMessage : mShowGiftQueue) {

                    if(giftMessage == null || giftMessage.m == null
                            || giftMessage.m.g == null || liveMessageGift.m == null || liveMessageGift.m.g==null
                            ){
                        continue;
                    }
                    if (giftMessage.i == liveMessageGift.i
                            && giftMessage.m.g.gd == liveMessageGift.m.g.gd) {
                        int count = giftMessage.m.c;
                        if(liveMessageGift.m.c ==1 && count> 2){
                            continue;
                        }
                        giftMessage.m.showTime = System.currentTimeMillis();
                        giftMessage.m.c = liveMessageGift.m.c;

                        if(giftMessage.m.u != null && liveMessageGift.m.u != null){
                            giftMessage.m.u.l = liveMessageGift.m.u.l;
                        }

                        merged = true;
                        break;
                    }

                }

                if (!merged && liveMessageGift.m != null) {
                    liveMessageGift.m.showTime = System.currentTimeMillis();
                    mShowGiftQueue.add(liveMessageGift);
                }

                // Scheduled 1.1 s later, so entries whose showTime is at least 1 s old by then are
                // removed.
                mHandler.postDelayed(mShowGiftLiveMessageRunnable, 1000 + 100);

                // Stores the sender's avatar under id_origin so a later rich-list refresh can
                // reuse it without a request.
                String key = message.i + "_" + message.o;
                if (liveMessageGift.m != null && liveMessageGift.m.u != null) {
                    mAvatarCacheMap.put(key,liveMessageGift.m.u.av);
                }

                // Gift messages never reach the text list here, whatever the merge result.
                isRepeated = true;
            } else if (message.p == 4) { //进入
                isRepeated = false;
                // The first message from a user is shown; later ones from the same id are marked
                // repeated and dropped.
                if (!mEnterCountMap.containsKey(userId)) {
                    mEnterCountMap.put(userId,true);
                }else{
                    isRepeated = true;
                }
            } else if (message.p == 5) { //分享
                isRepeated = false;
                if (!mShareCountMap.containsKey(userId)) {
                    mShareCountMap.put(userId,true);
                }else{
                    isRepeated = true;
                }
            } else if (message.p == 2) { //关注
                isRepeated = false;
                if (!mFollowCountMap.containsKey(userId)) {
                    mFollowCountMap.put(userId,true);
                }else{
                    isRepeated = true;
                }
            } else {
                // A message with p of 24 also plays the large-gift animation and is still queued
                // for the text list.
                if(message.p == 24){
                    //超级礼物
                    final LiveMessageLargeGift largeGift = (LiveMessageLargeGift) message;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLargeGiftAnimLayout.show(largeGift);
                        }
                    });
                }
                isRepeated = false;
            }
            // Non-repeated messages join the text queue, including control messages that
            // filterMessage will act on.
            if (!isRepeated) {
                mHandler.postDelayed(mShowLiveMessageRunnable, mShowQueue.isEmpty() ? 0 : SHOW_LIVE_MESSAGE_DELAY_MILLIS);
                mShowQueue.add(message);
            }
        }
    }

    /**
     * Casts to LiveMessageFilterBeauty and passes its f and b to the subclass hook.
     */
    private void doFilterAndBeauty(LiveMessageContent message) {
        if (null != message) {
            LiveMessageFilterBeauty filterBeauty = (LiveMessageFilterBeauty) message;
            doFilterAndBeauty(filterBeauty.f,filterBeauty.b);
        }
    }

    protected void doFilterAndBeauty(String filterType, boolean enable) {
    }

    private void doUserLevelUp(LevelUp levelUp) {
        if(levelUp!=null){
            showLevelDialog(levelUp);
        }
    }

    /**
     * Shows the dialog and stores the new level in the user provider.
     */
    private void showLevelDialog(LevelUp levelUp) {
        new LevelUpDialog(this,levelUp).show();
        AppUtils.getInstance().getUserInfoProvider().setLevel(levelUp.l);
    }

    protected void doReconnectLive(Runnable retryRunnable){
        doReconnectLive(retryRunnable,false);
    }

    /**
     * Backoff for stream errors: 0 to 1, 1 to 3, 3 to 7 clipped to 5, then 5 each time. The toast
     * depends on whether the network is available, and noNotify skips it.
     */
    protected void doReconnectLive(Runnable retryRunnable, boolean noNotify){
        if (mLiveRetryCountOnError < LIVE_RETRY_INTERVAL) {
            mLiveRetryCountOnError = 2 * mLiveRetryCountOnError + 1;
        }

        if (mLiveRetryCountOnError > LIVE_RETRY_INTERVAL) {
            mLiveRetryCountOnError = LIVE_RETRY_INTERVAL;
        }

        if(!noNotify){
            if(NetworkUtils.getInstance().isNetworkAvailable()){
                ToastUtil.Long(R.string.live_connect_failed_and_retrying);
            }else{
                ToastUtil.Short(R.string.net_error);
            }
        }

        // No retry is posted once the activity is finishing.
        if (!isFinishing())
            mHandler.postDelayed(retryRunnable, mLiveRetryCountOnError * 1000);
    }

    private boolean isLastConnectSuccessMessage() {
        return getLastConnectMessageContent().equals(mLiveChatRoomConnectSuccess);
    }

    final boolean isLastConnectingMessage() {
        return getLastConnectMessageContent().equals(mLiveChatRoomConnecting);
    }

    private boolean isLastFetchIpAddressFailedMessage() {
        return getLastConnectMessageContent().equals(mLiveChatRoomFetchIpAddressFailedAndRetrying);
    }

    private boolean isLastConnectFailedMessage() {
        String content = getLastConnectMessageContent();
        return content.equals(mLiveChatRoomConnectFailed) || content.equals(mLiveChatRoomConnectionLost);
    }

    /**
     * Reads the newest list item only when it is a connect notice; the four helpers above compare
     * its content with the cached notice strings.
     */
    private String getLastConnectMessageContent() {
        if(mItems!=null && mItems.size() > 0){
            LiveMessage last = mItems.get(mItems.size()-1);
            if(last != null && last.isConnectMessage()){
                return last.getContent();
            }
        }
        return "";
    }

    /**
     * Fetches a chat host, at most once at a time, and only while the live runs and the screen is
     * not finishing.
     */
    protected void getLiveChatRoomServerIp() {
        if (mLiveChatRoomServerIpLoading) {
            return;
        }
        if (!mLiving || isFinishing()) {
            return;
        }
        mLiveChatRoomServerIpDelta = new TimeDelta();
        // The boolean passed with the request is true only while the retry counter is below 5.
        NetRequest.getInstance().get("http://api.streaming.example/select", new NetRequest.SimpleCallBack() {

            @Override
            public void onPreExecute() {
                mLiveChatRoomServerIpLoading = true;
            }

            @Override
            public void onSuccess(JSONObject response) {
                mLiveChatRoomServerIpLoading = false;
                // A response without an ip counts as a failure and follows the same retry path as
                // onFailed.
                String ip = response.optString("ip");
                if (TextUtils.isEmpty(ip)) {
                    statIpSelect("fail");
                    toRetryGetLiveChatRoomServerIp();
                    return;
                }
                mLiveChatRoomServerIp = ip;
                statIpSelect("success");
                // A successful fetch connects at once, since doConnectLiveChatRoom reads the new
                // host.
                doConnectLiveChatRoom();
            }

            @Override
            public void onFailed(int code, String msg) {
                mLiveChatRoomServerIpLoading = false;
                statIpSelect("fail");
                toRetryGetLiveChatRoomServerIp();
            }

        }, "live_room_server_ip", mLiveChatRoomServerIpRetryCount < LIVE_RETRY_INTERVAL);
    }

    /**
     * Resets the stream backoff and resumes the chat reconnect cycle.
     */
    protected void onNetworkConnected() {
        LogUtils.e(TAG, "live onNetworkConnected ");
        mLiveRetryCountOnError = 0;
        doReconnectLiveChatRoom();
    }

    protected void onNetworkDisconnected() {
        LogUtils.e(TAG, "live onNetworkDisconnected ");
        ToastUtil.Short(R.string.net_error);
        // Passes false, so the client is closed and dropped the same way a user close would be.
        doDisconnectLiveChatRoom(false);
    }

    /**
     * Always posts the failure notice, but retries only while the network is available and the
     * screen is resumed. The wait grows 1 s, 2 s and so on up to 6 s, then stays at 6 s.
     */
    protected void toRetryGetLiveChatRoomServerIp() {
        receiveMessageAndRefreshUI(LiveMessage.createConnectMessage(mLiveChatRoomFetchIpAddressFailedAndRetrying));
        if (NetworkUtils.getInstance().isNetworkAvailable() && isOnResume) {

            if (mLiveChatRoomServerIpRetryCount <= LIVE_RETRY_INTERVAL) {
                ++mLiveChatRoomServerIpRetryCount;
            }

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getLiveChatRoomServerIp();
                }
            }, mLiveChatRoomServerIpRetryCount * 1000);
        }
    }

    /**
     * Puts the host into a ws URL with the access path, and adds the room id and an encoding
     * parameter through NetRequest.convertParams.
     */
    protected String getLiveRoomAccessUrl(long liveRoomId, String accessUrl) {
        String rawUrl = String.format("ws://%s/access", accessUrl);
        Map<String, String> params = new HashMap<>();
        params.put("room_id", Long.toString(liveRoomId));
        params.put("encoding", "text");
        return NetRequest.convertParams(rawUrl, params, 0, true);
    }

    // true: 不显示该消息
    final boolean filterMessage(LiveMessage message) {
        boolean filtered = false;
        LiveMessageContent liveExtraMessage = message.getLiveExtraMessage();
        // Runs on the main thread from the show runnable and returns true to hide the item.
        // Several cases also act: they switch servers, end the live, or update stats.
        switch (message.p){
            // These values are shown unchanged.
            case -2:
            case -1:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 13:
            case 21:
            case 22: //数据推送
            case 24:
                break;
            case 4: // anchor in
                // Hides only the anchor's own entry; other users' entries are shown.
                filtered = isAnchor(message.i, message.o);
                break;
            case 8:
                filtered = true;
                break;
            case 9: //发送失败
                // Drops the failed request from the sent queue and shows the server's error text,
                // or a default one when it is empty.
                for (LiveMessageRequest request : mSendedQueue) {
                    if (message.d == request.d) {
                        mSendedQueue.remove(request);
                        break;
                    }
                }
                if (liveExtraMessage != null) {
                    String error = liveExtraMessage.m;
                    ToastUtil.Long(TextUtils.isEmpty(error) ? getString(R.string.live_send_error) : error);
                }
                filtered = true;
                break;
            case 10:
                filtered = true;
                break;
            case 11: { //服务器IP切换
                LiveMessageLiveRoomServer server = (LiveMessageLiveRoomServer) liveExtraMessage;
                // Needs a positive room id and a non-empty host. The delay becomes 1 when negative
                // and is capped at 30, so 45 becomes 30, -3 becomes 1, and 0 stays 0.
                if (server != null && server.r > 0 && !TextUtils.isEmpty(server.i)) {
                    mLiveChatRoomId = server.r;
                    mLiveChatRoomServerIp = server.i;
                    int reconnectDelay = server.c; //服务器断开连接时间，单位是秒
                    if (reconnectDelay < 0) {
                        reconnectDelay = 1;
                    }
                    mLiveChatRoomReconnectDelay = reconnectDelay > 30 ? 30 : reconnectDelay;
                    doReconnectLiveChatRoom(true);
                }
                filtered = true;
                break;
            }
            case 12: //直播关闭
                // Not hidden, so the item still appears. The subclass handles the close, and
                // mLiveRoom is cleared 5 seconds later.
                mLiving = false;
                passiveCloseLive();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLiveRoom = null;
                    }
                }, MAX_LIVE_DELAY);
                break;
            case 14:
                filtered = true;
                break;
            case 16:
                doFilterAndBeauty(liveExtraMessage);
                filtered = true;
                break;
            case 17:
                // Not hidden; the item is shown while the loading bar appears.
                doAnchorSuspend();
                break;
            case 18:
                doAnchorContinue();
                break;
            case 19: //直播数据
                // Replaces the online, gift, duration and like counts, then redraws the live-data
                // panel.
                if (liveExtraMessage != null) {
                    LiveMessageLiveData liveData = (LiveMessageLiveData) liveExtraMessage;
                    mOnlineUserCount = liveData.i;
                    mLiveGiftCount = liveData.c;
                    mLiveDuration = liveData.d;
                    mLiveLikeCount = liveData.v;
                    refreshLiveData();
                }
                filtered = true;
                break;
            case 23: //用户升级
                if(liveExtraMessage!=null){
                    doUserLevelUp(liveExtraMessage.u);
                }
                filtered = true;
                break;
            case 25:
                toRepush();
                filtered = true;
                break;
            case 27:
            case 28: {
                // A p of 27 sets the viewer's admin flag to 1 and 28 sets it to 0; a full-screen
                // dialog then shows the message text.
                mUser.is_admin = message.p == 27 ? 1 : 0;
                SimpleDialog dialog = new SimpleDialog(R.style.SimpleDialog_Fullscreen);
                dialog.title(liveExtraMessage.m).positiveAction(getString(R.string.setting_confirm));
                AppUtils.showDialogFragment(this, dialog);
                filtered = true;
                break;
            }
            default:
                // Unlisted p values up to 50 are hidden; larger values are shown.
                filtered = message.p <= 50;
                break;
        }
        return filtered;
    }

    /**
     * True for the five listed gift ids only.
     */
    final boolean isSupportedLargeGift(long giftId) {
        return giftId == 7 || giftId == 8 || giftId == 14 || giftId == 15 || giftId == 16;
    }

    /**
     * Non-love requests go straight to sendLiveMessage; love taps are batched, and a local echo is
     * drawn at once.
     */
    protected void sendLiveMessageAndRefreshUI(LiveMessageRequest request) {
        if (null == request) {
            return;
        }
        if(request.p!=3) {
            sendLiveMessage(request);
        }else{
            mLoveCount++;
            mHandler.removeCallbacks(mSendLoveLiveMessageRunnable);
            // Each tap restarts a 200 ms timer, so quick taps are sent as one count; from the
            // tenth pending tap the send runs at once. For example, three taps 100 ms apart send a
            // count of 3 about 200 ms after the last tap.
            mHandler.postDelayed(mSendLoveLiveMessageRunnable,mLoveCount < 10 ? 200 : 0);
            // The echo passes showPush false, so it skips the sent-queue matching and only
            // animates; it is skipped while the list is empty.
            if(mItems.size()>0) {
                receiveMessageAndRefreshUI(LiveMessage.createLoveLiveMessage(mUser.id,1,mLoveColorIndex),false);
            }
        }
    }

    /**
     * Writes the request when the socket is open, otherwise queues it and triggers a reconnect.
     * Either way it reschedules the send loop.
     */
    protected void sendLiveMessage(LiveMessageRequest request) {
        if (null == request) {
            return;
        }

        // Returning before the repost below also ends the heartbeat chain.
        if (!mLiving && request.p == 10) { // 直播结束后停止发送心跳包
            return;
        }

        boolean connected = isWebSocketConnected();
        if (connected) {
            printLiveMessage("sending", request);
            byte[] data = toFormatLiveMessage(request);
            mWebSocketClient.send(data);
            printLiveMessage("sending raw", new String(data));
            // Kept until an incoming message with the same d clears it.
            mSendedQueue.add(request);
        } else {
            doReconnectLiveChatRoom();
            mSendQueue.add(request);
        }

        // An empty queue waits 30 s, the heartbeat interval. Pending requests go out every 100 ms
        // while connected, or are retried every 1200 ms while disconnected.
        int delay = mSendQueue.isEmpty() ? HEART_BEAT_INTERVAL
                : connected ? 100 : SHOW_LIVE_MESSAGE_DELAY_MILLIS * 12;

        // Removing first keeps only one pending run of the send loop.
        mHandler.removeCallbacks(mSendLiveMessageRunnable);
        mHandler.postDelayed(mSendLiveMessageRunnable, delay);
    }

    protected void toRepush() {
    }

    protected void requestBalance() {
    }

    protected abstract void toStartLive();

    /**
     * Reports the fetch duration, retry count and host only for sampled sessions with a running
     * timer; the timer is cleared either way.
     */
    public void statIpSelect(String msg){
        if(mToStatLiveData && mUser!=null && mLiveChatRoomServerIpDelta!=null){
            StatSDK.onEventDuration(getActivity(), "chat_server_ip_select", Long.toString(mUser.id), mLiveChatRoomServerIpDelta.getDelta(), Integer.toString(mLiveChatRoomServerIpRetryCount), msg, mLiveChatRoomServerIp);
        }

        mLiveChatRoomServerIpDelta = null;
    }

    /**
     * Same as statIpSelect for connect attempts, reporting the attempt count minus one.
     */
    public void statIpConnect(String msg){
        if(mToStatLiveData && mUser!=null && mLiveChatRoomConnectedDelta!=null){
            StatSDK.onEventDuration(getActivity(), "chat_server_ip_connected", Long.toString(mUser.id), mLiveChatRoomConnectedDelta.getDelta(), Integer.toString(mLiveChatRoomReconnectRetryCount-1), msg, mLiveChatRoomServerIp);
        }

        mLiveChatRoomConnectedDelta = null;
    }

    final void scrollToBottom() {
        // Scrolls to the last adapter position.
        mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    protected void setBalanceView(long balance){
    }

    /**
     * Fills avatars from the cache and requests the rest in one call. For example, with 12_1
     * cached and 34_2 and 56_1 missing, ids becomes 34_2,56_1.
     */
    final void getRichDataAvatarCache(){
        String ids = "";
        for(LiveGiftRankItem item : mRichData){
            String key = item.id + "_" + item.source;
            if(!mAvatarCacheMap.containsKey(key)){
                if(!ids.isEmpty()){
                    ids +=",";
                }
                ids += key;
            }else{
                item.avatar = mAvatarCacheMap.get(key);
            }
        }
        if(!TextUtils.isEmpty(ids)) {
            final String avatarIds = ids;
            NetRequest.getInstance().get("http://api.streaming.example/user/avatar", new NetRequest.SimpleCallBack() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("ids", avatarIds);
                    return params;
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // The response maps the same id_origin keys to URLs; empty values are skipped,
                    // and the rest are cached and applied.
                    JSONObject avatars = response.optJSONObject("i");
                    if (avatars == null) {
                        return;
                    }
                    for(LiveGiftRankItem item : mRichData){
                        String key = item.id + "_" + item.source;
                        String avatar = avatars.optString(key);
                        if(!TextUtils.isEmpty(avatar)){
                            mAvatarCacheMap.put(key,avatar);
                            item.avatar = avatar;
                        }
                    }
                    mGiftRichAdapter.notifyDataSetChanged();
                }
            }, "live_user_avatar", true);
        }
        // Redraws right away so cached avatars show before the request returns.
        mGiftRichAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the admin flag on every list item from that user, redraws the list, and tells the
     * room about the change.
     */
    public void onAddOrCancelAdminSuccess(User user) {
        for(LiveMessage message : mItems){
            if(message.i == user.origin_id){
                message.getUser().m = user.is_admin;
            }
        }
        mHandler.postDelayed(mShowLiveMessageRunnable,SHOW_LIVE_MESSAGE_DELAY_MILLIS);
        sendLiveMessageAndRefreshUI(LiveMessage.createAdminMessage(mUser.id,user.origin_id,user.origin, user.isAdmin()));
    }

    protected abstract void passiveCloseLive();

    protected void doLiveClose() {
    }

    protected abstract void onCallIdle();

    protected abstract void onCallOffHook();

    @Override
    public void doSilent(final User user) {
        // The silence message is sent only after the positive button is pressed.
        SimpleDialog dialog = new SimpleDialog(R.style.SimpleDialog_Fullscreen) {
            @Override
            public void onDialogViewClick(int id) {
                if(id == DialogInterface.BUTTON_POSITIVE){
                    sendLiveMessageAndRefreshUI(LiveMessage.createSilentMessage(mUser.id,user));
                }
            }
        };
        dialog.title(getString(R.string.live_silent_hint, user.name))
                .positiveAction(getString(R.string.setting_confirm))
                .negativeAction(getString(R.string.setting_cancel));
        AppUtils.showDialogFragment(LiveBaseActivity.this, dialog);
    }

    @Override
    public void doReport(final User user) {
        NetRequest.getInstance().post("http://api.streaming.example/user/report", new NetRequest.SimpleCallBack() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("api_type", "2");
                params.put("report_uid", String.valueOf(user.id));
                return params;
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The success toast adds a target word only when the reported user is the anchor.
                String target = isAnchor(user.getOriginId(),user.getOrigin()) ? "主播" : "";
                ToastUtil.Long(getString(R.string.report_user_success, target));
            }
        }, "live_report", true);
    }

    protected abstract void onLiveUserClicked();

    /**
     * Converts to JSON only when logging is on, so nothing is serialized otherwise.
     */
    protected void printLiveMessage(String type, LiveMessageRequest message){
        if(LogUtils.LOGGABLE){
            printLiveMessage(type, AppUtils.toJson(message));
        }
    }

    protected void printLiveMessage(String type, String message){
        if(LogUtils.LOGGABLE){
            LogUtils.d(type + " live message: " + message);
        }
    }

    /**
     * A match needs both the origin id and the origin to equal the live user's; with no live user
     * it is false.
     */
    public boolean isAnchor(long uid, long origin) {
        User liveUser = getLiveUser();
        return liveUser!=null && liveUser.getOriginId() == uid && liveUser.getOrigin() == origin;
    }

    protected abstract User getLiveUser();

    protected void loadImage(ImageView view, String url) {
        AppUtils.getInstance().getImageProvider().loadAvatar(view, url);
    }

    /**
     * Hides the action row and makes the comment bar invisible; the keyboard listener shows the
     * bar once the keyboard is measured as open.
     */
    protected void showInputCommentView() {
        llAction.setVisibility(View.INVISIBLE);
        llComment.setVisibility(View.INVISIBLE);

        etComment.requestFocus();
        KeyBoardUtils.showSoftInput(this);
    }

    /**
     * Restores the action row, removes the comment bar and closes the keyboard.
     */
    protected void hideInputCommentView() {
        llAction.setVisibility(View.VISIBLE);
        llComment.setVisibility(View.GONE);
        KeyBoardUtils.hideSoftInput(this);
    }

    /**
     * Detects the keyboard from the visible frame on each global layout. For example, a root of
     * 1920 with a frame bottom of 1200 gives 720, which is at least a quarter of 1920 and counts
     * as open.
     */
    private void setKeyboadHiddenChangedListener() {
        final View activityRootView = getWindow().getDecorView();
        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private Rect r = new Rect();
            private int lastKeyBoardHeight = -1;

            @Override
            public void onGlobalLayout() {
                activityRootView.getWindowVisibleDisplayFrame(r);
                int rootHeight = activityRootView.getRootView().getHeight();
                int keyBoardHeight = rootHeight - r.bottom;
                // 键盘弹出时可见区域明显变小
                boolean keyboardHidden = keyBoardHeight < rootHeight / 4;
                if (keyboardHidden) {
                    keyBoardHeight = 0;
                }
                // 只在键盘状态变化时通知，避免重复布局
                if (keyBoardHeight != lastKeyBoardHeight) {
                    lastKeyBoardHeight = keyBoardHeight;
                    onKeyboadHiddenChanged(keyBoardHeight, keyboardHidden);
                }
            }
        });
    }

    /**
     * Fades the header views in or out, clears the follow tip, and on API levels above 18 moves
     * the list, its background and the comment bar above the keyboard.
     */
    protected void onKeyboadHiddenChanged(int keyBoardHeight, final boolean keyboardHidden) {

        if (keyboardHidden) {
            hideInputCommentView();
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), keyboardHidden ? R.anim.trans_fade_in : R.anim.trans_fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation paramAnimation) {
                // Views are shown when the fade-in starts and hidden when the fade-out ends, so
                // each stays visible for the whole fade. The action buttons come back only after
                // the live has ended.
                if (keyboardHidden) { // show
                    dynamicAdjustContain.setVisibility(View.VISIBLE);
                    tvGiftCount.setVisibility(View.VISIBLE);
                    if (!mLiving) {
                        showBtnActions();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation paramAnimation) {

            }

            @Override
            public void onAnimationEnd(Animation paramAnimation) {
                if (!keyboardHidden) { // hide
                    dynamicAdjustContain.setVisibility(View.GONE);
                    tvGiftCount.setVisibility(View.GONE);
                }
            }
        });
        dynamicAdjustContain.clearAnimation();
        tvGiftCount.clearAnimation();
        dynamicAdjustContain.startAnimation(animation);
        tvGiftCount.startAnimation(animation);

        llTipsFollowAnchor.setVisibility(View.GONE);

        // Margins are moved only on API levels above 18; older levels just toggle the comment bar.
        if(DeviceUtils.getSystemSDKInt() > 18) {
            if(mCommentMargin==0){
                mCommentMargin = WindowUtils.dp2Px(10);
            }
            // The extra lift the list needs so that it sits above the comment bar rather than the
            // action row.
            mCommentOffset = llComment.getHeight()+mCommentMargin*2-llAction.getHeight();

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
            // For example, keyboard 800, navigation height 0 and offset 60 give a margin of 860
            // while open; with the keyboard hidden the height is 0, so the margin is 0.
            layoutParams.bottomMargin = keyBoardHeight-mNavigationHideHeight + (keyboardHidden ? 0 : mCommentOffset);
            mRecyclerView.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams layoutParamsBg = (FrameLayout.LayoutParams) mChatRoomBg.getLayoutParams();
            layoutParamsBg.bottomMargin = keyBoardHeight-mNavigationHideHeight +  (keyboardHidden ? 0 : mCommentOffset);
            mChatRoomBg.setLayoutParams(layoutParamsBg);

            FrameLayout.LayoutParams layoutParamsComment = (FrameLayout.LayoutParams) llComment.getLayoutParams();
            layoutParamsComment.bottomMargin = keyBoardHeight-mNavigationHideHeight+mCommentMargin;
            llComment.setLayoutParams(layoutParamsComment);

        }
        // The comment bar tracks the keyboard state, whatever showInputCommentView set.
        llComment.setVisibility(keyboardHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Resets the comment and share icons while showing the action row.
     */
    protected void showBtnActions(){
        llAction.setVisibility(View.VISIBLE);
        btnComment.setImageResource(R.drawable.live_comment_selector_btn);
        btnShare.setImageResource(R.drawable.live_share_selector_btn);
    }

    /**
     * Ignores users without a positive id. It opens the user card only if the subclass does not
     * intercept, and only while resumed and not finishing.
     */
    protected void onUserNameClicked(User user) {
        if(user != null && user.id > 0){
            if(interceptIfShowingCommentOrGift()){
                return;
            }

            mUserCardDialog = new UserCardDialog(this, getLiveUser(), mUser, user,mLiveChatRoomId);
            mUserCardDialog.setOnUserCardBtnClickListener(this);
            mUserCardDialog.setCanceledOnTouchOutside(true);
            if(!isFinishing() && isOnResume) {
                mUserCardDialog.show();
            }
        }
    }

    protected abstract boolean interceptIfShowingCommentOrGift();

    /**
     * Builds a User from the animation's avatar data so avatar taps open the same card as name
     * taps.
     */
    @Override
    public void onAnimAvatarClick(long userId, long origin, String userName, String avatarUrl) {
        User user = new User();
        user.id = userId;
        user.name = userName;
        user.headurl = avatarUrl;
        user.origin = origin;
        onUserNameClicked(user);
    }

    /**
     * Shows the in-live header and actions and closes any open keyboard.
     */
    protected void showLiveStartLayout(){
        llLiving.setVisibility(View.VISIBLE);
        tvOnlineUserCount.setVisibility(View.VISIBLE);
        tvGiftCount.setVisibility(View.VISIBLE);
        showBtnActions();
        KeyBoardUtils.hideSoftInput(getActivity());
    }

    /**
     * Switches to the end screen: hides the live views, sets up the follow and confirm buttons,
     * and lets the screen lock again.
     */
    protected void showLiveEndLayout(){
        //需要隐藏的控件
        mCameraView.setVisibility(View.GONE);
        llAction.setVisibility(View.GONE);
        llComment.setVisibility(View.GONE);
        llLiving.setVisibility(View.GONE);
        tvGiftCount.setVisibility(View.GONE);
        mFavorAnimLayout.setVisibility(View.GONE);
        mGiftAnimLayout.setVisibility(View.GONE);
        mLargeGiftAnimLayout.setVisibility(View.GONE);
        tvHasNewMessage.setVisibility(View.GONE);

        llLiveEnd.setVisibility(View.VISIBLE);
        tvStat.setVisibility(View.GONE);

        llTipsFollowAnchor.setVisibility(View.GONE);

        User liveUser = getLiveUser();

        // The anchor sees live data and no follow buttons; viewers get a follow button if they
        // have not followed yet.
        if(liveUser!=null && liveUser.id==mUser.id){
            btnFollow.setVisibility(View.GONE);
            btnFollowed.setVisibility(View.GONE);
            refreshLiveData();
        }else {

            if (liveUser != null && liveUser.is_follow) {
                btnFollow.setVisibility(View.GONE);
                btnFollowed.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParamsConfirm = (LinearLayout.LayoutParams) btnConfirm.getLayoutParams();
                layoutParamsConfirm.topMargin = WindowUtils.dp2Px(65);
            }else{
                if(liveUser != null){
                    btnFollow.setVisibility(View.VISIBLE);
                    btnFollowed.setVisibility(View.GONE);

                    LinearLayout.LayoutParams layoutParamsFollow = (LinearLayout.LayoutParams) btnFollow.getLayoutParams();
                    layoutParamsFollow.topMargin = WindowUtils.dp2Px(65);
                }else{
                    btnFollow.setVisibility(View.GONE);
                    btnFollowed.setVisibility(View.GONE);

                    LinearLayout.LayoutParams layoutParamsConfirm = (LinearLayout.LayoutParams) btnConfirm.getLayoutParams();
                    layoutParamsConfirm.topMargin = WindowUtils.dp2Px(65);
                }
            }

            mLiveDataLayout.setVisibility(View.GONE);
        }

        hideConnecting();
        hideInputCommentView();
        showLoadingBackground();

        // Clears the keep-screen-on flag set in onCreate.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//允许锁屏
    }

    /**
     * Shows the loading bar at once; showConnectingDelayed passes 1000 instead.
     */
    protected void showConnecting(){
        ivConnecting.show(0);
    }

    protected void showConnectingDelayed(){
        ivConnecting.show(1000);
    }

    protected void hideConnecting(){
        ivConnecting.clear();
    }

    /**
     * Loads the cover through mHandler and shows it; does nothing without a live.
     */
    protected void showLoadingBackground(){
        if(mLive!=null) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.getInstance().getImageProvider().loadImage(mLive.getImageurl(), ivBackground);
                }

            });
            ivBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the background and releases its bitmap.
     */
    protected void hideLoadingBackground(){
        ivBackground.setVisibility(View.GONE);
        AppUtils.releaseImageBitmap(ivBackground);
    }

    /**
     * With a positive duration the data panel is shown; otherwise it is hidden and the confirm
     * button gets a 65 dp top margin.
     */
    private void refreshLiveData(){
        int recommendMargin = 0;
        if(mLiveDuration>0) {
            mLiveDataLayout.setVisibility(View.VISIBLE);
        }else{
            mLiveDataLayout.setVisibility(View.GONE);
            recommendMargin = WindowUtils.dp2Px(65);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnConfirm.getLayoutParams();
        layoutParams.topMargin = recommendMargin;

        //直播时长
        tvLiveDuration.setText(formatDuration(mLiveDuration));
        //人气数
        tvLiveUserCount.setText(mOnlineUserCount + "");
        //点赞数
        tvLiveLikeCount.setText(mLiveLikeCount + "");
        //送出钻石数
        tvLiveGiftCount.setText(mLiveGiftCount + "");
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so callbacks still in flight stop reconnecting and drop frames.
        mLiving = false;
        ShareHelper.getInstance().setShareCallback(null);

        if(mLiveReceiver!=null) {
            unregisterReceiver(mLiveReceiver);
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null && mPhoneStateListener != null){
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Closes the socket before the queues and runnables are cleared.
        doDisconnectLiveChatRoom();

        hideConnecting();
        hideLoadingBackground();
        AppUtils.getInstance().getImageProvider().clearMemoryCaches();

        mSendQueue.clear();
        mSendedQueue.clear();
        mShowQueue.clear();
        mShowLoveQueue.clear();
        mEnterCountMap.clear();
        mFollowCountMap.clear();
        mLoveCountMap.clear();
        mShareCountMap.clear();
        mFollowCountMap.clear();
        mImageTemplateMap.clear();

        // Removes every self-posting runnable so none runs after destroy.
        mHandler.removeCallbacks(mLiveChatRoomReconnectRunnable);
        mHandler.removeCallbacks(mSendLiveMessageRunnable);
        mHandler.removeCallbacks(mSendLoveLiveMessageRunnable);
        mHandler.removeCallbacks(mShowLiveMessageRunnable);
        mHandler.removeCallbacks(mShowLoveLiveMessageRunnable);
        mHandler.removeCallbacks(mShowGiftLiveMessageRunnable);
        mHandler.removeCallbacks(mShowBottomHasNewMessageRunnable);

        mFavorAnimLayout.removeAllViews();
        mGiftAnimLayout.removeAllViews();
        mLargeGiftAnimLayout.clearAnimationCache();
        // A positive count means an attempt never reached onConnect, so it is reported as failed.
        if (mLiveChatRoomReconnectRetryCount>0) {
            statIpConnect("fail");
        }

        super.onDestroy();

        System.gc();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A returning user starts the stream backoff from zero again.
        mLiveRetryCountOnError = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registered on each resume so share results reach this screen.
        ShareHelper.getInstance().setShareCallback(mShareCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Samples sessions with the clock's last two digits; for example, a configured percent of
        // 20 turns on stats when the value is from 0 to 19.
        mToStatLiveData = System.currentTimeMillis() % 100 < ConfigInfoUtil.instance().getQbaPercent();

        // Keeps the screen on until showLiveEndLayout clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //不锁屏
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns the detector's result, which stays false because every listener callback returns
        // false.
        return mGestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onBackPressed() {
        // Back is treated as a close that was not triggered by the close button.
        doClose(false);
    }

    /**
     * Finishes on ACTION_STOP_LIVE and turns connectivity changes into the network connected or
     * disconnected handlers.
     */
    class LiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_STOP_LIVE.equals(action)) {
                finish();
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    onNetworkConnected();
                } else {
                    onNetworkDisconnected();
                }
            }
        }
    }

    /**
     * Created in initData; it encodes outgoing requests and decodes incoming frames.
     */
    ObjectMapper mObjectMapper;
    /**
     * Replaced on each connect attempt and nulled by doDisconnectLiveChatRoom.
     */
    private LiveWebSocketClient mWebSocketClient;
    protected RelativeLayout mLiveDataLayout;
    protected TextView tvLiveDuration;
    protected TextView tvLiveUserCount;
    protected TextView tvLiveLikeCount;
    protected TextView tvLiveGiftCount;
    protected TextView tvStat;
    /**
     * Live-data values set only by the p of 19 case in filterMessage and shown by refreshLiveData.
     */
    private long mLiveDuration;
    private long mLiveLikeCount;

    private long mLiveGiftCount;
    protected RecyclerView mLiveGiftrankRichRecyclerView;

    protected LinearLayoutManager mLinearLayoutManager;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mRichLayoutManager;
    protected LiveMessageAdapter mAdapter;
    protected GiftRankRichAdapter mGiftRichAdapter;
    protected BarrageLayout mBarrageAnimLayout;
    protected FavorLayout mFavorAnimLayout;
    protected GiftLayout mGiftAnimLayout;
    protected LargeGiftLayout mLargeGiftAnimLayout;
    protected SpecialGiftLayout mSpecialGiftAnimLayout;
    protected LinearLayout dynamicAdjustContain;
    protected ImageView ivAvatar;
    protected TextView tvName;
    protected TextView tvGiftCount;
    protected LinearLayout llLiveUserInfo;
    protected LinearLayout llTipsFollowAnchor;
    protected TextView btnFollowAnchor;
    protected FrameLayout flFollowAnchor;
    protected ImageView ivBackground;
    protected LoadingBar ivConnecting;
    /**
     * Held so that onDestroy can stop listening to call state.
     */
    private PhoneStateListener mPhoneStateListener;
    protected LinearLayout llLiving;
    protected FrameLayout mTouchView;
    protected RelativeLayout llComment;
    protected CommonEditText etComment;
    protected Button btnSendComment;
    protected LinearLayout llBarrageSwitch;
    protected TextView tvBarrageSwitch;
    protected TextView tvOnlineUserCount;
    protected TextView tvHasNewMessage;
    protected LinearLayout llAction;
    protected ImageView btnClose;
    protected ImageView btnGift;
    protected ImageView btnComment;
    protected ImageView btnShare;
    protected ImageView btnMore;
    protected LinearLayout llLiveEnd;
    protected Button btnFollowed;
    protected Button btnFollow;
    protected Button btnConfirm;
    protected View mChatRoomBg;

}
