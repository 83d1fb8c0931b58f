/*
 * Robolectric tests of the remix dialogs and of RemixProgressView, each built on a plain Activity.
 * The dialog tests give each listener a recorder that notes its name and whether the dialog was
 * still showing. Because of this, the expected lists prove both which callbacks ran and that each
 * dialog closed before its callback. The view tests check the drawn rectangles against scaled
 * times, as well as the rules of setProgress and the listener's timing.
 */
package qsbk.app.remix.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.widget.DialogClickListener;
import qsbk.app.remix.R;
import qsbk.app.remix.a.HeaderHelper;

@RunWith(RobolectricTestRunner.class)
public class RemixWidgetsTest {
    private Activity activity;
    /**
     * Holds the names recorded by record(); JUnit makes a new test instance for each method, so
     * every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** A callback that records its name and whether the dialog was already closed. */
    private DialogClickListener record(final Dialog dialog, final String name) {
        // The " while open" suffix appears only if the callback runs before the dialog is
        // dismissed; no expected list contains it.
        return () -> calls.add(name + (dialog.isShowing() ? " while open" : ""));
    }

    @Test
    public void userPicSelectDialogStartsCaptureOrPickerAfterClosing() {
        UserPicSelectDialog dialog = new UserPicSelectDialog(activity, new HeaderHelper(activity));
        dialog.show();
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        assertEquals(0.5f, dialog.getWindow().getAttributes().dimAmount, 0.001f);
        // Touching outside must not close the bottom sheet; only its buttons close it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        tap(dialog, R.id.bt_takephoto);
        assertFalse(dialog.isShowing());
        // Take photo closes the dialog and then starts an image capture for a result.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        dialog.show();
        tap(dialog, R.id.bt_choseinalbum);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        dialog.show();
        tap(dialog, R.id.bt_cancel);
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void commentOperationDialogClosesThenCallsBack() {
        CommentOperationDialog dialog = new CommentOperationDialog(activity);
        dialog.setReplyListener(record(dialog, "reply"));
        dialog.setDeleteListener(record(dialog, "delete"));
        dialog.show();
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        tap(dialog, R.id.bt_reply);
        dialog.show();
        tap(dialog, R.id.bt_delete_comment);
        dialog.show();
        tap(dialog, R.id.bt_cancel);
        assertFalse(dialog.isShowing());
        // Cancel calls neither listener, so only reply and delete appear, in tap order.
        assertEquals(List.of("reply", "delete"), calls);
    }

    @Test
    public void videoDialogsCloseThenCallBack() {
        VideoPublishDialog publish = new VideoPublishDialog(activity);
        publish.setDiscardListener(record(publish, "publish discard"));
        publish.setReshootListener(record(publish, "publish reshoot"));
        VideoRecordDialog record = new VideoRecordDialog(activity);
        record.setDiscardListener(record(record, "record discard"));
        record.setReshootListener(record(record, "record reshoot"));
        // Both dialogs go through the same steps; calls keeps their order, so publish's entries
        // must come before record's.
        for (Dialog dialog : new Dialog[]{publish, record}) {
            dialog.show();
            assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
            tap(dialog, R.id.bt_discard_video);
            dialog.show();
            tap(dialog, R.id.bt_reshoot);
            dialog.show();
            tap(dialog, R.id.bt_cancel);
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("publish discard", "publish reshoot", "record discard", "record reshoot"), calls);
    }

    @Test
    public void progressViewDrawsScaledSegmentsAndMarker() {
        RemixProgressView view = new RemixProgressView(activity);
        view.layout(0, 0, 300, 20);
        view.setMaxVideoDuration(10000);
        // At 300 px for 10000 ms, 2500 maps to 75 px and the progress of 5000 maps to 150 px.
        view.setSegmentInfos(new int[]{0, 2500, 1, 10000, 2});
        view.setProgress(5000);
        final List<String> rects = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Only drawRect calls are captured, each as left, right and hex colour, so the
                // list shows the drawing order.
                rects.add((int) left + "," + (int) right + "," + Integer.toHexString(paint.getColor()));
            }
        });
        // The cast applies to density before doubling, so density 1.5 gives a marker of 2, not 3;
        // at density 1 the marker is 2 and the first segment ends at 74.
        int marker = (int) activity.getResources().getDisplayMetrics().density * 2;
        int first = 75 - marker / 2;
        // Segments are split by a gap of the marker's width, and the last one stops half a marker
        // short of the right edge; the white marker starts at the progress position.
        assertEquals(List.of("0," + first + ",ffff5a7a", (first + marker) + "," + (300 - marker / 2) + ",ff3fa9f5",
                "150," + (150 + marker) + ",ffffffff"), rects);
    }

    @Test
    public void progressClampsIgnoresRepeatsAndIndeterminateAndReportsEvery100ms() {
        RemixProgressView view = new RemixProgressView(activity);
        activity.setContentView(view);
        view.setMaxVideoDuration(10000);
        // 20000 is clamped to the maximum of 10000, and true reports that the value changed.
        assertTrue(view.setProgress(20000));
        assertEquals(10000, view.getProgress());
        // Setting the current value again reports no change.
        assertFalse(view.setProgress(10000));
        assertTrue(view.setProgress(-5));
        assertEquals(0, view.getProgress());

        final List<Long> heard = new ArrayList<>();
        view.setOnProgressUpdateListener(heard::add);
        view.setProgress(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // After 250 ms, reports at 100 and 200 ms have each passed the current progress of 300.
        assertEquals(List.of(300L, 300L), heard);

        view.setIndeterminate(true);
        // While indeterminate, setProgress is ignored, returns false and leaves the progress at
        // 300.
        assertFalse(view.setProgress(400));
        assertEquals(300, view.getProgress());
        view.setIndeterminate(false);
        assertTrue(view.setProgress(400));

        view.setOnProgressUpdateListener(heard::add);
        view.setOnProgressUpdateListener(null);
        view.setOnProgressUpdateListener(heard::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Setting the listener three times still gives a single report in 100 ms, so repeated
        // calls do not add extra reporting.
        assertEquals(List.of(300L, 300L, 400L), heard);
        view.setOnProgressUpdateListener(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
