/*
 * Checks screens and system events around a live room. It covers the anchor card and reporting,
 * silencing and admin actions from a gift avatar, the gift-rank and network-diagnosis screens, and
 * network loss. It also covers a second room replacing the first, call state, stats logging, the
 * live-info preference and the keyboard-driven comment box. Dialog contents are read through the
 * latest dialog's decor view. Started activities are built from their intents and polled until
 * their text settles.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.c.PreferenceUtils;
import qsbk.app.live.R;
import qsbk.app.live.widget.UserCardDialog;

public class ScreensTest extends LiveRoomTestBase {

    private View card() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens the screen that the intent names and waits until it shows its last line. */
    private static String screenText(Intent intent, int id) throws Exception {
        // The intent's class is built and set up as any Activity subclass.
        Class<? extends android.app.Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        TextView text = (TextView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(id);
        // A one-line text passes at once; a multi-line text waits until it has at least three
        // lines.
        waitFor(() -> !text.getText().toString().contains("\n") || text.getText().toString().split("\n").length >= 3);
        return text.getText().toString();
    }

    @Test
    public void anchorCardReportsAndIsBlockedByTheCommentBox() {
        openConnected(VIEWER);
        // With the comment box open, the first tap on the anchor info only closes the box and
        // shows no card.
        activity.btnComment.performClick();
        activity.llLiveUserInfo.performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof UserCardDialog);
        assertEquals(View.GONE, activity.llComment.getVisibility());

        activity.llLiveUserInfo.performClick();
        assertEquals(user(ANCHOR).name, ((TextView) card().findViewById(R.id.tv_user_name)).getText().toString());
        // A viewer's card hides the silence button.
        assertEquals(View.GONE, card().findViewById(R.id.btn_silent).getVisibility());
        int reports = server.requests("/user/report").size();
        card().findViewById(R.id.btn_report).performClick();
        waitFor(() -> activity.getString(R.string.report_user_success, "主播").equals(ShadowToast.getTextOfLatestToast()));
        // The report sends the anchor's id as report_uid, read from the request recorded after the
        // earlier count.
        assertEquals(String.valueOf(ANCHOR), server.requests("/user/report").get(reports).get("report_uid"));
    }

    @Test
    public void anchorSilencesAndMakesAdminFromAGiftAvatar() {
        openConnected(ANCHOR);
        push(message(1, RICH, "m", "hi"));
        waitForText("hi");
        // Opens RICH's card as a gift avatar tap would, with source 1.
        activity.onAnimAvatarClick(RICH, 1, user(RICH).name, user(RICH).headurl);
        card().findViewById(R.id.btn_silent).performClick();
        android.app.AlertDialog ask = latestDialog();
        assertEquals(activity.getString(R.string.live_silent_hint, user(RICH).name), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the silence sends one type 21 message from the anchor.
        waitFor(() -> received(21, ANCHOR) == 1);

        activity.onAnimAvatarClick(RICH, 1, user(RICH).name, user(RICH).headurl);
        card().findViewById(R.id.btn_admin).performClick();
        waitFor(() -> received(27, ANCHOR) == 1);
        // The last received message carries RICH's id in m.t, naming who becomes admin.
        assertEquals(RICH, ((Number) ((Map<?, ?>) server.received.get(server.received.size() - 1).get("m")).get("t")).longValue());
        // RICH's earlier "hi" row gains the admin tag. Cancelling, which sends type 28, removes
        // the tagged row, and the card's button goes from cancel back to set.
        String marked = activity.getString(R.string.live_admin_tag) + user(RICH).name + ": hi";
        waitForText(marked);
        activity.onAnimAvatarClick(RICH, 1, user(RICH).name, user(RICH).headurl);
        TextView admin = (TextView) card().findViewById(R.id.btn_admin);
        assertEquals(activity.getString(R.string.live_admin_cancel), admin.getText().toString());
        admin.performClick();
        waitFor(() -> received(28, ANCHOR) == 1);
        assertFalse(listHas(marked));
        activity.onAnimAvatarClick(RICH, 1, user(RICH).name, user(RICH).headurl);
        assertEquals(activity.getString(R.string.live_admin_set), ((TextView) card().findViewById(R.id.btn_admin)).getText().toString());
    }

    @Test
    public void giftRankAndDiagnosisScreens() throws Exception {
        openConnected(VIEWER);
        Map<String, Object> counted = message(1, RICH, "m", "counted");
        // A c_3 of 77 on an ordinary comment becomes the gift count shown on the rank screen.
        counted.put("c_3", 77);
        push(counted);
        waitForText("counted");
        activity.tvGiftCount.performClick();
        Intent rank = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.gift_rank_anchor, user(ANCHOR).name, 77), screenText(rank, R.id.tv_gift_rank));

        sendComment("@@ping");
        String failed = screenText(shadowOf(activity).getNextStartedActivity(), R.id.tv_diagnosis);
        assertTrue(failed, failed.contains(activity.getString(R.string.diagnosis_dns_ok, "127.0.0.1", "127.0.0.1")));
        assertTrue(failed, failed.contains("127.0.0.1:1 失败"));
        // Run against the API host, the report shows a connect ok line for that host and its port,
        // split from "host:port".
        String ok = screenText(new Intent(activity, NetworkDiagnosisActivity.class).putExtra("url", "http://" + server.getApiHost() + "/x"),
                R.id.tv_diagnosis);
        String[] host = server.getApiHost().split(":");
        assertTrue(ok, ok.contains(activity.getString(R.string.diagnosis_connect_ok, host[0], Integer.parseInt(host[1]))));
    }

    @Test
    public void anotherRoomStopsThisOneAndConnectivityDisconnectsAndReconnects() {
        openConnected(VIEWER);
        LiveActivity first = activity;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The disconnected broadcast toasts net_error and drops the websocket; the connected one
        // brings it back.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowIdle(0);
        assertEquals(activity.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isWebSocketConnected());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> activity.isWebSocketConnected());

        // A second room built from the same intent makes the first finish once the looper runs.
        LiveActivity second = Robolectric.buildActivity(LiveActivity.class, liveIntent()).setup().get();
        shadowIdle(0);
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
        // Destroying the first room leaves isLiving true; only the second room's type 12 from the
        // anchor clears it.
        controller.pause().stop().destroy();
        assertTrue(AppUtils.getInstance().isLiving());
        push(message(12, ANCHOR));
        waitFor(() -> !AppUtils.getInstance().isLiving());
        // The second room is not held by controller, so it is finished here.
        second.finish();
    }

    @Test
    public void callStateShowsAndHidesConnecting() {
        openConnected(VIEWER);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call shows the connecting image and an idle call hides it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowIdle(0);
        assertTrue(visible(activity.ivConnecting));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(visible(activity.ivConnecting));
        controller.pause().stop().destroy();
        // After the room is destroyed, an idle call state no longer hides the image that was set
        // visible by hand.
        activity.ivConnecting.setVisibility(View.VISIBLE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(visible(activity.ivConnecting));
    }

    @Test
    public void statsFollowTheConfiguredShareAndLongPressFlipsLiveInfo() {
        ShadowLog.clear();
        openConnected(VIEWER);
        // Connecting logs both the select and the connected events under the StatSDK tag.
        String stats = ShadowLog.getLogsForTag("StatSDK").toString();
        assertTrue(stats, stats.contains("chat_server_ip_select") && stats.contains("chat_server_ip_connected"));
        // Each long press flips the show_live_info preference.
        activity.tvStat.performLongClick();
        assertTrue(PreferenceUtils.instance().getBoolean("show_live_info", false));
        activity.tvStat.performLongClick();
        assertFalse(PreferenceUtils.instance().getBoolean("show_live_info", false));
        // The first room is closed here so a fresh one can open with the new config.
        closeRoom();

        ShadowLog.clear();
        // With a qba_percent of 0 in config_info, a new room logs nothing under StatSDK.
        PreferenceUtils.instance().putString("config_info", "{\"open\":\"a\",\"qba_percent\":0}");
        openConnected(VIEWER);
        assertTrue(ShadowLog.getLogsForTag("StatSDK").isEmpty());
    }

    @Test
    public void keyboardMovesTheCommentBoxAndHidingItRestoresTheActions() {
        openConnected(VIEWER);
        activity.btnComment.performClick();
        // Opening the comment box hides the action row as INVISIBLE and shows the soft keyboard.
        assertEquals(View.INVISIBLE, activity.llAction.getVisibility());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A keyboard height of 400 keeps the box visible with a bottom margin of at least 400.
        activity.onKeyboadHiddenChanged(400, false);
        assertEquals(View.VISIBLE, activity.llComment.getVisibility());
        assertTrue(((FrameLayout.LayoutParams) activity.llComment.getLayoutParams()).bottomMargin >= 400);
        // Hiding the keyboard restores the actions, hides the box and closes the soft input.
        activity.onKeyboadHiddenChanged(0, true);
        assertEquals(View.VISIBLE, activity.llAction.getVisibility());
        assertEquals(View.GONE, activity.llComment.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
