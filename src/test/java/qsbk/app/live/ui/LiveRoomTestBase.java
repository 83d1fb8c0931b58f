/*
 * Shared setup for the LiveActivity tests. One static StandInServer serves every test. Each test
 * gets a fresh room number, a reset server state and a newly initialised AppUtils. Helpers sign a
 * table user in, build the room intent, open the activity and poll the main looper until a
 * condition holds. They also build chat messages in the server's map form and count list rows and
 * received messages.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.live.b.LiveMessage;
import qsbk.app.stubs.StandInServer;

/** Opens LiveActivity rooms against the stand-in server, signed in as one of its users. */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveRoomTestBase {
    /**
     * Ids of rows in stubs/users.tsv: 1 is the room author, 2 the usual viewer, and 4 the sender
     * of most pushed messages.
     */
    static final long ANCHOR = 1, VIEWER = 2, RICH = 4;
    /**
     * incrementAndGet gives 101, 102 and so on. Each test's pushes therefore go to a room no
     * earlier test's activity joined.
     */
    private static final AtomicLong sNextRoom = new AtomicLong(100);
    /**
     * The server is static and created once, by the first test to run; nothing here stops it.
     */
    static StandInServer server;

    long room;
    ActivityController<LiveActivity> controller;
    LiveActivity activity;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer(Paths.get("stubs/users.tsv"));
        }
        // Per-test reset: the host property is set, the chat reopened, and received cleared so
        // that received() counts start at zero.
        System.setProperty("api.host", server.getApiHost());
        server.setChatOpen(true);
        server.received.clear();
        AppUtils.init(RuntimeEnvironment.getApplication());
        room = sNextRoom.incrementAndGet();
    }

    @After
    public void closeRoom() {
        // A test that already destroyed its activity itself skips this. One that never opened a
        // room has a null controller.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static User user(long id) {
        return LiveStart.user(server, id);
    }

    static void signIn(long id) {
        // Id 0 signs nobody in; any other id must exist in the table, or user returns null.
        AppUtils.getInstance().getUserInfoProvider().setUser(id == 0 ? null : user(id));
    }

    Intent liveIntent() {
        CommonVideo live = new CommonVideo();
        live.room_id = room;
        live.author = user(ANCHOR);
        live.imageurl = "http://img.streaming.example/cover/" + room + ".jpg";
        // Port 1 is used for the stream address.
        live.liveurl = "rtmp://127.0.0.1:1/live/" + room;
        return new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra(LiveActivity.EXTRA_LIVE, live);
    }

    LiveActivity open(long userId) {
        signIn(userId);
        // setup runs the activity through create, start and resume before it is returned.
        controller = Robolectric.buildActivity(LiveActivity.class, liveIntent()).setup();
        activity = controller.get();
        return activity;
    }

    LiveActivity openConnected(long userId) {
        open(userId);
        // The connect-success text counts as connected once a row containing it appears in the
        // message list.
        waitForText(activity.getString(qsbk.app.live.R.string.live_chat_room_connect_success));
        return activity;
    }

    /** Runs the main looper, advancing its clock by 100 ms a step, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is 15 s of wall time. Each step adds 100 ms to the looper clock and sleeps 10
        // ms, so roughly 130 s of looper time can pass before it gives up.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the deadline, so a timeout fails with the
        // message "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper for the given seconds of its clock. */
    static void shadowIdle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    boolean listHas(String text) {
        for (LiveMessage message : activity.mItems) {
            if (activity.mAdapter.describe(message).contains(text)) {
                return true;
            }
        }
        return false;
    }

    void waitForText(String text) {
        waitFor(() -> listHas(text));
    }

    void push(Map<String, Object> message) {
        server.push(room, message);
    }

    /**
     * Builds the message the server pushes: p is the type, i the sender, o is 1, user holds the
     * sender's n and av (both null for 0), and m holds the content pairs. For example, message(1,
     * RICH, "m", "hi") gives {p:1, i:4, o:1, user:{n, av}, m:{m:"hi"}}. Content must come in
     * key-value pairs, because an odd count throws on the last key.
     */
    static Map<String, Object> message(int type, long from, Object... content) {
        Map<String, Object> message = new HashMap<>();
        message.put("p", type);
        message.put("i", from);
        message.put("o", 1);
        Map<String, Object> user = new HashMap<>();
        user.put("n", from == 0 ? null : server.user(from).get("name"));
        user.put("av", from == 0 ? null : server.user(from).get("avatar"));
        message.put("user", user);
        Map<String, Object> m = new HashMap<>();
        for (int k = 0; k < content.length; k += 2) {
            m.put((String) content[k], content[k + 1]);
        }
        message.put("m", m);
        return message;
    }

    void sendComment(String text) {
        activity.etComment.setText(text);
        activity.btnSendComment.performClick();
    }

    /** The latest dialog shown, as AlertDialog. */
    static android.app.AlertDialog latestDialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** How many chat messages of the type the server got from the user in this room. */
    long received(int type, long uid) {
        // p and i are read through Number, so any numeric type the server stored compares
        // correctly. The count covers everything received since this test's reset.
        return server.received.stream().filter(m -> ((Number) m.get("p")).intValue() == type
                && ((Number) m.get("i")).longValue() == uid).count();
    }

    /**
     * Unlike listHas, this counts every matching row instead of stopping at the first.
     */
    int rows(String text) {
        int n = 0;
        for (LiveMessage message : activity.mItems) {
            n += activity.mAdapter.describe(message).contains(text) ? 1 : 0;
        }
        return n;
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
