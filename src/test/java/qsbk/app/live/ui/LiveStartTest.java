/*
 * Checks that the app's launcher resolves to LiveActivity and that a connected viewer sees the
 * anchor's name, avatar tag, an online count of 1, a gift count of 0 and the living layout.
 * Opening with nobody signed in leaves the room finishing.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.live.R;

public class LiveStartTest extends LiveRoomTestBase {

    @Test
    public void launcherOpensTheRoomWithAnchorCountsAndConnection() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(LiveActivity.class.getName(), info.activityInfo.name);

        openConnected(VIEWER);
        // The avatar URL is read from the view's tag.
        assertEquals(user(ANCHOR).name, activity.tvName.getText().toString());
        assertEquals(user(ANCHOR).headurl, activity.ivAvatar.getTag());
        waitFor(() -> activity.tvOnlineUserCount.getText().toString().equals(activity.getString(R.string.live_online_user_count, 1)));
        assertEquals(activity.getString(R.string.live_gift_card_count, 0), activity.tvGiftCount.getText().toString());
        assertTrue(visible(activity.llLiving));
    }

    @Test
    public void withNobodySignedInTheRoomCloses() {
        // Id 0 signs nobody in; isFinishing is checked right after setup, with no looper idling.
        open(0);
        assertTrue(activity.isFinishing());
    }
}
