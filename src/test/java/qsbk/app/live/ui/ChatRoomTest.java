/*
 * Checks how LiveActivity keeps its chat connection to the shared StandInServer. It covers
 * fetching the address from /select, retrying while the chat is closed, reconnecting after a drop
 * and switching rooms on a server message. It also covers queueing comments until connected,
 * heartbeats that stop when the live ends, and send failures. Request counts are taken before each
 * action, because the server keeps /select records across tests.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import qsbk.app.core.c.AppUtils;
import qsbk.app.live.R;

public class ChatRoomTest extends LiveRoomTestBase {

    @Test
    public void fetchesAddressConnectsAndFollowsOnlineCount() {
        // The count is taken first, because the static server keeps requests from earlier tests.
        int selects = server.requests("/select").size();
        openConnected(VIEWER);
        assertTrue(server.requests("/select").size() > selects);
        Map<String, Object> comment = message(1, RICH, "m", "hello room");
        // The u field carries the online count; the test expects the count text formatted with 42.
        comment.put("u", 42);
        push(comment);
        waitForText("hello room");
        waitFor(() -> activity.tvOnlineUserCount.getText().toString().equals(activity.getString(R.string.live_online_user_count, 42)));
    }

    @Test
    public void retriesTheAddressUntilTheServerNamesOne() {
        server.setChatOpen(false);
        int selects = server.requests("/select").size();
        open(VIEWER);
        waitForText(activity.getString(R.string.live_chat_room_fetch_ip_address_failed_and_retrying));
        // selects + 3 means the first fetch plus at least two more, which matches the retry
        // counter reaching 2.
        waitFor(() -> server.requests("/select").size() >= selects + 3);
        assertTrue(activity.mLiveChatRoomServerIpRetryCount >= 2);
        server.setChatOpen(true);
        waitForText(activity.getString(R.string.live_chat_room_connect_success));
    }

    @Test
    public void reconnectsAfterTheServerClosesAndRefetchesPastThreeTries() {
        openConnected(VIEWER);
        int selects = server.requests("/select").size();
        server.setChatOpen(false);
        // The lost row comes first and the failed row after it; a new /select shows the address
        // being fetched again.
        waitForText(activity.getString(R.string.live_chat_room_connection_lost));
        waitForText(activity.getString(R.string.live_chat_room_connect_failed));
        waitFor(() -> server.requests("/select").size() > selects);
        server.setChatOpen(true);
        // Two success rows means one from the first connection and one from the reconnect.
        waitFor(() -> rows(activity.getString(R.string.live_chat_room_connect_success)) == 2);
    }

    @Test
    public void serverSwitchMovesToTheNewRoom() {
        openConnected(VIEWER);
        long newRoom = room + 1000;
        // Type 11 names the new room (room + 1000) in r and gives the same chat address in i.
        push(message(11, 0, "r", newRoom, "i", server.getChatAddress(), "c", 1));
        waitFor(() -> rows(activity.getString(R.string.live_chat_room_connect_success)) == 2);
        assertEquals(newRoom, activity.mLiveChatRoomId);
        server.push(newRoom, message(1, RICH, "m", "in the new room"));
        waitForText("in the new room");
    }

    @Test
    public void queuedUntilConnectedThenHeartbeatsUntilTheLiveEnds() {
        server.setChatOpen(false);
        open(VIEWER);
        sendComment("sent while offline");
        // While the chat is closed, the comment stays in mSendQueue. Both queues are empty once it
        // shows in the list.
        assertEquals(1, activity.mSendQueue.size());
        server.setChatOpen(true);
        waitForText("sent while offline");
        assertTrue(activity.mSendQueue.isEmpty());
        assertTrue(activity.mSendedQueue.isEmpty());

        // At least two type 10 messages from the viewer must arrive before the live ends.
        waitFor(() -> received(10, VIEWER) >= 2);
        push(message(12, ANCHOR));
        waitFor(() -> !activity.mLiving);
        // After type 12 from the anchor sets mLiving to false, 90 s of looper time add no more
        // type 10 messages.
        long beats = received(10, VIEWER);
        shadowIdle(90);
        assertEquals(beats, received(10, VIEWER));
    }

    @Test
    public void sendFailedDropsTheRequestAndToastsItsText() {
        // Signed in as user 3 with a balance of 5 and the barrage switch tapped, the send is
        // answered with the toast text shown below. The request leaves mSendedQueue and adds no
        // list row.
        AppUtils.getInstance().getUserInfoProvider().setBalance(5);
        openConnected(3);
        activity.llBarrageSwitch.performClick();
        sendComment("no money on the server");
        waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.mSendedQueue.isEmpty());
        assertEquals(0, rows("no money on the server"));

        // A type 9 message from nobody makes the room toast live_send_error.
        push(message(9, 0));
        waitFor(() -> activity.getString(R.string.live_send_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
