/*
 * Robolectric tests of what a viewer sends from the live room: comments, barrages, taps that turn
 * into likes, shares and follows. Each test opens a room, acts on the activity's views, then
 * checks both the screen and what the test server saw through server.received and server.requests.
 * Replies travel over the chat socket and arrive asynchronously, so checks on them go through
 * waitFor or waitForText rather than asserting at once.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.c.PreferenceUtils;
import qsbk.app.core.c.WindowUtils;
import qsbk.app.live.R;

public class SendingTest extends LiveRoomTestBase {

    /**
     * Sends a quick tap at (100, 100) to the room's touch view: a DOWN and an UP 10 ms apart, with
     * the same down time on both so they read as one gesture.
     */
    private void tapRoom() {
        long now = SystemClock.uptimeMillis();
        activity.mTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.mTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void commentShowsWithTheSenderAndEmptiesTheBox() {
        openConnected(VIEWER);
        // The padded text shows trimmed after the sender's name, and the box is emptied as soon as
        // the comment is sent.
        sendComment("  first comment ");
        assertEquals("", activity.etComment.getText().toString());
        waitForText(user(VIEWER).name + ": first comment");
        activity.etComment.setText("by the keyboard");
        // Action 0 sends the comment from the keyboard path, as the send button does.
        activity.etComment.onEditorAction(0);
        waitForText(user(VIEWER).name + ": by the keyboard");
    }

    @Test
    public void blankLongAndPingInputs() {
        openConnected(VIEWER);
        sendComment("   ");
        assertEquals(activity.getString(R.string.empty_input), ShadowToast.getTextOfLatestToast());
        // A blank comment only raises the toast; no type 1 message from the viewer reaches the
        // server.
        assertEquals(0, received(1, VIEWER));

        activity.etComment.setText("x".repeat(80));
        // Setting 80 characters leaves 60 in the box, so the input is capped at 60 and the
        // too-long toast is shown.
        assertEquals(60, activity.etComment.getText().length());
        assertEquals(activity.getString(R.string.comment_too_long), ShadowToast.getTextOfLatestToast());

        // "@@ping" is not sent as a comment; it starts NetworkDiagnosisActivity with the room's
        // stream URL in the "url" extra.
        sendComment("@@ping");
        Intent ping = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkDiagnosisActivity.class.getName(), ping.getComponent().getClassName());
        assertEquals(activity.mLive.getLiveUrl(), ping.getStringExtra("url"));
    }

    @Test
    public void barrageSwitchFlipsStateAndHintAndHidesWhenClosed() {
        openConnected(VIEWER);
        assertTrue(visible(activity.llBarrageSwitch));
        activity.llBarrageSwitch.performClick();
        // The first click stores "on"; "off" is only the fallback if nothing was written.
        assertEquals("on", PreferenceUtils.instance().getString("live_barrage_switch", "off"));
        assertTrue(activity.tvBarrageSwitch.isSelected());
        // The 6 dp padding moves from left to right as the switch turns off, which places the knob
        // on the other side.
        assertEquals(WindowUtils.dp2Px(6), activity.tvBarrageSwitch.getPaddingLeft());
        assertEquals(activity.getString(R.string.live_barrage_hint), activity.etComment.getHint().toString());
        activity.llBarrageSwitch.performClick();
        assertFalse(activity.tvBarrageSwitch.isSelected());
        assertEquals(WindowUtils.dp2Px(6), activity.tvBarrageSwitch.getPaddingRight());
        assertEquals(activity.getString(R.string.comment_hint), activity.etComment.getHint().toString());
        closeRoom();

        // With a stored config whose open field is "b", the next room hides the barrage switch
        // altogether.
        PreferenceUtils.instance().putString("config_info", "{\"open\":\"b\"}");
        open(VIEWER);
        assertEquals(View.GONE, activity.llBarrageSwitch.getVisibility());
    }

    @Test
    public void barrageIsChargedOrAsksToPay() {
        long balance = (Long) server.user(RICH).get("balance");
        // The client-side balance is seeded from the server's user table so that the two start out
        // equal.
        AppUtils.getInstance().getUserInfoProvider().setBalance(balance);
        openConnected(RICH);
        activity.llBarrageSwitch.performClick();
        // The Choreographer is paused while the barrage is on screen, so the view can be found in
        // mBarrageAnimLayout and inspected; it is resumed before waiting on the balance.
        ShadowChoreographer.setPaused(true);
        sendComment("flying text");
        waitFor(() -> activity.mBarrageAnimLayout.getChildCount() == 1);
        View barrage = activity.mBarrageAnimLayout.getChildAt(0);
        assertEquals("flying text", ((TextView) barrage.findViewById(R.id.tv_barrage_content)).getText().toString());
        barrage.findViewById(R.id.iv_barrage_avatar).performClick();
        // Tapping the barrage avatar opens a user card naming the sender.
        assertEquals(user(RICH).name, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_user_name)).getText().toString());
        waitForText("flying text");
        // Exactly one barrage (type 13, the type the server charges for) has reached the server.
        assertEquals(1, received(13, RICH));
        shadowIdle(7);
        assertEquals(0, activity.mBarrageAnimLayout.getChildCount());
        ShadowChoreographer.setPaused(false);
        // The server charges BARRAGE_PRICE (1) and replies with the new balance, so a start
        // balance of 10 would end at 9.
        waitFor(() -> AppUtils.getInstance().getUserInfoProvider().getBalance() == balance - 1);

        AppUtils.getInstance().getUserInfoProvider().setBalance(0);
        sendComment("no money");
        AlertDialog pay = latestDialog();
        assertTrue(pay.isShowing());
        // The count stays at 1, so with a client balance of 0 the barrage is stopped before it is
        // sent and the pay dialog is shown instead.
        assertEquals(1, received(13, RICH));
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowIdle(0);
        // The positive button leads to the same pay_unpaid toast that BillingStandIn shows, and
        // the balance stays at 0.
        assertEquals(activity.getString(R.string.pay_unpaid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppUtils.getInstance().getUserInfoProvider().getBalance());
    }

    @Test
    public void tapsAreBatchedIntoOneLoveWithHearts() {
        openConnected(VIEWER);
        final List<ImageView> hearts = new ArrayList<>();
        activity.mFavorAnimLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                hearts.add((ImageView) child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        tapRoom();
        tapRoom();
        tapRoom();
        shadowIdle(0);
        assertEquals(3, hearts.size());
        // The heart colour is picked from love_colors by mLoveColorIndex modulo 10 and applied
        // with SRC_ATOP; for example, an index of 13 picks entry 3.
        int colour = activity.getResources().obtainTypedArray(R.array.love_colors).getColor(activity.mLoveColorIndex % 10, 0);
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), hearts.get(0).getColorFilter());
        waitFor(() -> received(3, VIEWER) == 1);
        // The last type 3 message carries c = 3, so the three taps were batched into one like
        // message rather than three.
        assertEquals(3, ((java.util.Map<?, ?>) server.received.stream()
                .filter(m -> ((Number) m.get("p")).intValue() == 3).reduce((a, b) -> b).get().get("m")).get("c"));
        waitForText(activity.getString(R.string.live_message_love));
        tapRoom();
        waitFor(() -> received(3, VIEWER) == 2);
        shadowIdle(1);
        // A fourth tap sends a second like message, but the room still shows only one like row for
        // this user.
        assertEquals(1, rows(activity.getString(R.string.live_message_love)));
    }

    @Test
    public void shareOpensTheShareSheetAndShowsOncePerUser() {
        openConnected(VIEWER);
        activity.btnShare.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        waitForText(activity.getString(R.string.live_message_share));
        activity.btnShare.performClick();
        waitFor(() -> received(5, VIEWER) == 2);
        shadowIdle(1);
        // The second share also reaches the server as a type 5 message, yet the share row appears
        // once.
        assertEquals(1, rows(activity.getString(R.string.live_message_share)));
    }

    @Test
    public void followTipAfterAMinuteFollowsTheAnchor() {
        // Requests build up over the server's lifetime, so the count taken beforehand makes
        // get(follows) the first follow request of this test.
        int follows = server.requests("/user/follow").size();
        openConnected(VIEWER);
        assertFalse(visible(activity.llTipsFollowAnchor));
        // The follow tip is hidden at first and appears once 61 seconds have passed.
        shadowIdle(61);
        assertTrue(visible(activity.llTipsFollowAnchor));
        activity.flFollowAnchor.performClick();
        waitForText(activity.getString(R.string.live_message_follow));
        assertEquals(String.valueOf(VIEWER), server.requests("/user/follow").get(follows).get("uid"));
        assertEquals(String.valueOf(ANCHOR), server.requests("/user/follow").get(follows).get("follow_uid"));
        assertFalse(visible(activity.llTipsFollowAnchor));
        // Following from the tip sends uid and follow_uid, hides the tip and marks the anchor as
        // followed.
        assertTrue(activity.getLiveUser().is_follow);
    }

    @Test
    public void endScreenFollowButtonFollows() {
        int follows = server.requests("/user/follow").size();
        openConnected(VIEWER);
        // A type 12 message from the anchor brings up the end screen.
        push(message(12, ANCHOR));
        waitFor(() -> visible(activity.llLiveEnd));
        assertTrue(visible(activity.btnFollow));
        activity.btnFollow.performClick();
        // The button switches to "followed" at once, before the follow request has been counted on
        // the server.
        assertTrue(visible(activity.btnFollowed));
        waitFor(() -> server.requests("/user/follow").size() == follows + 1);
        assertEquals(String.valueOf(ANCHOR), server.requests("/user/follow").get(follows).get("follow_uid"));
        waitFor(() -> activity.getLiveUser().is_follow);
    }
}
