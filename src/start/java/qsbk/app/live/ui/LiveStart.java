/*
 * Runs LiveActivity as a console program under Robolectric against a StandInServer built from
 * stubs/users.tsv. The user helper turns one server row into a User. run points the api.host
 * property at the server, signs a user in and builds the launcher's activity with a CommonVideo
 * extra. It then polls the main looper, printing each new list message and each change of the
 * online and gift counts until live.seconds pass or the room finishes. The server is stopped only
 * after that loop ends.
 */
package qsbk.app.live.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.live.b.LiveMessage;
import qsbk.app.stubs.StandInServer;

/**
 * The start: runs the stand-in server, signs in one of its users (live.user; 0 for nobody) and
 * opens the launcher's LiveActivity for room live.room under Robolectric, printing what the room
 * shows for live.seconds seconds. live.say, when given, is typed in the comment box and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStart {

    /** The table's user as the app knows it, or null when the table has none. */
    static User user(StandInServer server, long id) {
        // The row map supplies the name and avatar keys; a null row means the id is not in the
        // table.
        Map<String, Object> row = server.user(id);
        if (row == null) {
            return null;
        }
        User user = new User();
        // id and origin_id both take the table id, and origin is fixed at 1.
        user.id = id;
        user.origin_id = id;
        user.origin = 1;
        user.name = (String) row.get("name");
        user.headurl = (String) row.get("avatar");
        return user;
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(Paths.get("stubs/users.tsv"));
        // The property is set before AppUtils.init and before the activity is built.
        System.setProperty("api.host", server.getApiHost());
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.init(app);
        // live.user defaults to 2. Passing 0, or any id missing from the table, makes user return
        // null, which signs nobody in.
        AppUtils.getInstance().getUserInfoProvider().setUser(user(server, Long.getLong("live.user", 2)));

        CommonVideo live = new CommonVideo();
        live.room_id = Long.getLong("live.room", 1);
        live.author = user(server, 1);
        live.imageurl = "http://img.streaming.example/cover/" + live.room_id + ".jpg";
        live.liveurl = "rtmp://127.0.0.1:1935/live/" + live.room_id;
        // The launcher intent names the app's launcher component. The asSubclass cast below throws
        // ClassCastException if that class is not a LiveActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra(LiveActivity.EXTRA_LIVE, live);
        LiveActivity room = (LiveActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(LiveActivity.class), intent).setup().get();
        System.out.println("room " + live.room_id + ", anchor: " + room.tvName.getText() + " (avatar " + room.ivAvatar.getTag() + ")");

        // The set compares by identity, so a message object already printed is skipped on later
        // passes, while two distinct but equal messages both print.
        Set<LiveMessage> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        String counts = "";
        String say = System.getProperty("live.say");
        // live.seconds defaults to 20, giving 20000 ms of wall-clock time.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("live.seconds", 20);
        while (System.currentTimeMillis() < end && !room.isFinishing()) {
            // Each pass moves the looper clock forward 100 ms and also waits 100 ms of real time,
            // so both clocks advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (LiveMessage message : room.mItems) {
                if (shown.add(message)) {
                    System.out.println("  | " + room.mAdapter.describe(message));
                }
            }
            // Both counts are joined into one string, so a change in either prints a single
            // bracketed line. Because counts starts empty, the first pass always prints.
            String now = room.tvOnlineUserCount.getText() + ", " + room.tvGiftCount.getText();
            if (!now.equals(counts)) {
                System.out.println("[" + now + "]");
                counts = now;
            }
            // The comment is typed only once the websocket reports connected. Clearing say
            // afterwards means it is sent exactly once.
            if (say != null && room.isWebSocketConnected()) {
                room.etComment.setText(say);
                room.etComment.onEditorAction(KeyEvent.KEYCODE_ENTER);
                say = null;
            }
        }
        System.out.println(room.isFinishing() ? "the room closed" : "done");
        server.stop();
    }
}
