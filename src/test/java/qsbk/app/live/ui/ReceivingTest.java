/*
 * Pushes chat messages of many types into a connected room and checks what each one does. It
 * covers list rows and the list cap, merged gift banners and counts, avatar fetches for top
 * givers, level-up and admin dialogs, the end screen and the anchor-away indicator. Messages come
 * from LiveRoomTestBase.message. Views inside list or rank items are made clickable by measuring
 * and laying out their RecyclerView first.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.c.PreferenceUtils;
import qsbk.app.live.R;
import qsbk.app.live.widget.LevelUpDialog;
import qsbk.app.live.widget.UserCardDialog;

public class ReceivingTest extends LiveRoomTestBase {

    /**
     * Builds a gift message with payload gd 3, count c and sender level 5, and sets c_3 to 100 +
     * count. For example, gift(6, RICH, 2) carries c_3 = 102, which is the gift count the test
     * waits for after the second push.
     */
    private Map<String, Object> gift(int type, long from, int count) {
        Map<String, Object> gift = message(type, from, "g", Map.of("gd", 3, "n", "玫瑰"), "c", count,
                "u", Map.of("l", 5, "av", server.user(from).get("avatar")));
        gift.put("c_3", 100 + count);
        return gift;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachKindOnceWhereDueAndDropsTheRest() {
        openConnected(VIEWER);
        Map<String, Object> dropped = message(1, RICH, "m", "dropped");
        // The s field set on this comment is what keeps it out of the list.
        dropped.put("s", 1);
        // The anchor's enter, repeated enter, follow and share messages, types 10, 7 and 16, and
        // the s-marked comment add no extra rows.
        for (Map<String, Object> m : List.of(message(4, ANCHOR), message(4, RICH), message(4, RICH), message(2, RICH),
                message(2, RICH), message(5, RICH), message(5, RICH), message(13, RICH, "m", "a barrage"),
                message(21, ANCHOR, "m", "小红"), message(10, RICH), message(7, RICH), message(16, ANCHOR, "f", "warm", "b", true),
                dropped, message(-2, 0, "m", "充值有礼"), message(1, RICH, "m", "last"))) {
            push(m);
        }
        // "last" is pushed last, so seeing it means every earlier message has been handled.
        waitForText("last");
        String rich = user(RICH).name;
        assertEquals(1, rows(rich + ": " + activity.getString(R.string.live_message_enter)));
        assertEquals(0, rows(user(ANCHOR).name + ": " + activity.getString(R.string.live_message_enter)));
        assertEquals(1, rows(rich + ": " + activity.getString(R.string.live_message_follow)));
        assertEquals(1, rows(rich + ": " + activity.getString(R.string.live_message_share)));
        assertTrue(listHas(rich + ": a barrage"));
        assertTrue(listHas(activity.getString(R.string.live_message_silent, "小红")));
        assertFalse(listHas("dropped"));
        // Nine rows: the two the list holds apart from these pushes, plus one each for enter,
        // follow, share, barrage, silence, the -2 tip and "last".
        assertEquals(2 + 1 + 1 + 1 + 1 + 1 + 1 + 1, activity.mItems.size());

        // Measuring and laying out creates view holders, so findViewHolderForAdapterPosition can
        // return the tip row.
        activity.mRecyclerView.measure(0, 0);
        activity.mRecyclerView.layout(0, 0, 300, 2000);
        // The -2 tip is the second-to-last row, directly before "last".
        int tip = activity.mItems.size() - 2;
        activity.mRecyclerView.findViewHolderForAdapterPosition(tip).itemView.performClick();
        assertEquals(activity.getString(R.string.pay_unpaid), ShadowToast.getTextOfLatestToast());

        // Clearing this flag makes the room act as if the list is scrolled up, so a new message
        // shows tvHasNewMessage.
        activity.mScrollToBottomRequired = false;
        push(message(1, RICH, "m", "while scrolled up"));
        waitFor(() -> visible(activity.tvHasNewMessage));
        activity.tvHasNewMessage.performClick();
        assertFalse(visible(activity.tvHasNewMessage));
        assertTrue(activity.mScrollToBottomRequired);

        // After 205 more comments the list holds exactly 200 rows.
        for (int k = 0; k < 205; k++) {
            push(message(1, RICH, "m", "flood " + k));
        }
        waitForText("flood 204");
        assertEquals(200, activity.mItems.size());
    }

    @Test
    public void giftsMergeCombosCountAndOpenTheSendersCard() {
        openConnected(VIEWER);
        push(gift(6, RICH, 1));
        push(gift(6, RICH, 2));
        // 102 is the second gift's c_3. A single banner with combo 2 shows the two sends merged.
        waitFor(() -> activity.tvGiftCount.getText().toString().equals(activity.getString(R.string.live_gift_card_count, 102)));
        assertEquals(1, activity.mGiftAnimLayout.getChildCount());
        View banner = activity.mGiftAnimLayout.getChildAt(0);
        assertEquals(user(RICH).name, text(banner, R.id.tv_gift_user));
        assertEquals(activity.getString(R.string.live_gift_combo, 2), text(banner, R.id.tv_gift_count));
        banner.findViewById(R.id.iv_gift_avatar).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserCardDialog);
        assertEquals(user(RICH).name, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_user_name));
        ShadowDialog.getLatestDialog().dismiss();

        // Type 24 from user 3 goes to the large gift layout; its avatar opens that user's card.
        push(gift(24, 3, 1));
        waitFor(() -> activity.mLargeGiftAnimLayout.getChildCount() == 1);
        activity.mLargeGiftAnimLayout.getChildAt(0).findViewById(R.id.iv_gift_avatar).performClick();
        assertEquals(user(3).name, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_user_name));
    }

    @Test
    public void topGiversFetchMissingAvatarsOnceAndOpenTheRank() {
        openConnected(VIEWER);
        int fetches = server.requests("/user/avatar").size();
        // Both entries have source 1. The one avatar request sends ids as id_source pairs joined
        // by commas, here "4_1,3_1".
        Map<String, Object> rank = message(22, 0, "r", List.of(Map.of("id", RICH, "source", 1), Map.of("id", 3, "source", 1)));
        push(rank);
        waitFor(() -> activity.mRichData.size() == 2 && server.user(RICH).get("avatar").equals(activity.mRichData.get(0).avatar));
        assertEquals(fetches + 1, server.requests("/user/avatar").size());
        assertEquals(RICH + "_1,3_1", server.requests("/user/avatar").get(fetches).get("ids"));
        // Pushing the same rank again, then idling one more second, must make no second avatar
        // request.
        push(rank);
        waitFor(() -> activity.mRichData.get(1).avatar != null);
        shadowIdle(1);
        assertEquals(fetches + 1, server.requests("/user/avatar").size());

        activity.mLiveGiftrankRichRecyclerView.measure(0, 0);
        // Laying out the rank list creates the first item's view, whose click starts
        // GiftRankActivity.
        activity.mLiveGiftrankRichRecyclerView.layout(0, 0, 300, 40);
        activity.mLiveGiftrankRichRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(GiftRankActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void levelUpAndAdminMessagesShowDialogsAndStore() {
        openConnected(VIEWER);
        // Type 23 with level 7 shows LevelUpDialog and stores 7 under the level preference.
        push(message(23, 0, "u", Map.of("l", 7)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LevelUpDialog);
        assertEquals(activity.getString(R.string.live_level_up, 7), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_level_up));
        assertEquals(7, PreferenceUtils.instance().getLong("level", 0));

        // Type 27 sets mUser.is_admin to 1 and shows a dialog titled with the message text; type
        // 28 sets it back to 0.
        push(message(27, ANCHOR, "m", "你已被主播设为管理员"));
        waitFor(() -> activity.mUser.is_admin == 1);
        Dialog admin = ShadowDialog.getLatestDialog();
        assertEquals("你已被主播设为管理员", shadowOf(admin).getTitle().toString());
        push(message(28, ANCHOR, "m", "取消"));
        waitFor(() -> activity.mUser.is_admin == 0);
    }

    @Test
    public void anchorSeesLiveDataOnTheEndScreen() {
        openConnected(ANCHOR);
        // Type 19 carries viewers i = 88, gifts c = 520, duration d = 3665 s and likes v = 1314.
        // 3665 s is 1 h 1 min 5 s, shown as "01 : 01 : 05".
        push(message(19, 0, "i", 88, "c", 520, "d", 3665, "v", 1314));
        waitFor(() -> "1314".equals(activity.tvLiveLikeCount.getText().toString()));
        push(message(12, 0));
        waitFor(() -> visible(activity.llLiveEnd));
        assertEquals("01 : 01 : 05", activity.tvLiveDuration.getText().toString());
        assertEquals("88", activity.tvLiveUserCount.getText().toString());
        assertEquals("520", activity.tvLiveGiftCount.getText().toString());
        assertTrue(visible(activity.mLiveDataLayout));
        // For the anchor, the end screen shows live data and no follow button.
        assertFalse(visible(activity.btnFollow));
    }

    @Test
    public void followerSeesConfirmWhichClosesTheRoom() {
        openConnected(VIEWER);
        // With the anchor already followed, the end screen hides both the follow button and the
        // live data.
        activity.getLiveUser().is_follow = true;
        push(message(12, 0));
        waitFor(() -> visible(activity.llLiveEnd));
        assertFalse(visible(activity.btnFollow));
        assertFalse(visible(activity.mLiveDataLayout));
        activity.btnConfirm.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anchorAwayShowsConnectingAndBackRestartsAfterFiveSeconds() {
        openConnected(VIEWER);
        // Type 17 shows the connecting image. After type 18 is listed, the image is still visible
        // at 4 s of looper time and hidden by 6 s.
        push(message(17, ANCHOR));
        waitFor(() -> visible(activity.ivConnecting));
        push(message(18, ANCHOR));
        waitFor(() -> activity.mItems.stream().anyMatch(m -> m.p == 18));
        shadowIdle(4);
        assertTrue(visible(activity.ivConnecting));
        shadowIdle(2);
        assertFalse(visible(activity.ivConnecting));
    }
}
