/*
 * Shows each remix dialog on a bare Activity, taps its buttons through findViewById and prints
 * what each listener or started intent reports. It then drives RemixProgressView through
 * setProgress, idling the main looper between calls, and prints both the return values and the
 * listener's values.
 */
package qsbk.app.remix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import qsbk.app.remix.a.HeaderHelper;
import qsbk.app.remix.ui.widget.CommentOperationDialog;
import qsbk.app.remix.ui.widget.RemixProgressView;
import qsbk.app.remix.ui.widget.UserPicSelectDialog;
import qsbk.app.remix.ui.widget.VideoPublishDialog;
import qsbk.app.remix.ui.widget.VideoRecordDialog;

/** Example: a plain Activity shows the remix dialogs and progress view, taps them and prints what each callback gets. */
@RunWith(RobolectricTestRunner.class)
public class RemixExample {

    @Test
    public void run() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // getNextStartedActivityForResult removes the start it returns. Each print therefore
        // reports only the activity started by the tap just before it.
        UserPicSelectDialog pic = new UserPicSelectDialog(activity, new HeaderHelper(activity));
        pic.show();
        pic.findViewById(R.id.bt_takephoto).performClick();
        System.out.println("take photo started: " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // show() is called again before the album button, as it is before each second tap below.
        pic.show();
        pic.findViewById(R.id.bt_choseinalbum).performClick();
        System.out.println("album started: " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        CommentOperationDialog comment = new CommentOperationDialog(activity);
        // Each listener only prints, so the output shows which button reached which callback.
        comment.setReplyListener(() -> System.out.println("comment: reply"));
        comment.setDeleteListener(() -> System.out.println("comment: delete"));
        comment.show();
        comment.findViewById(R.id.bt_reply).performClick();
        comment.show();
        comment.findViewById(R.id.bt_delete_comment).performClick();

        // Only the discard button is tapped here; the reshoot listener is set but not triggered.
        VideoPublishDialog publish = new VideoPublishDialog(activity);
        publish.setDiscardListener(() -> System.out.println("publish: discard"));
        publish.setReshootListener(() -> System.out.println("publish: reshoot"));
        publish.show();
        publish.findViewById(R.id.bt_discard_video).performClick();

        VideoRecordDialog record = new VideoRecordDialog(activity);
        record.setDiscardListener(() -> System.out.println("record: discard"));
        record.setReshootListener(() -> System.out.println("record: reshoot"));
        record.show();
        // The record dialog is checked through its reshoot button, the opposite of the publish
        // dialog above.
        record.findViewById(R.id.bt_reshoot).performClick();

        RemixProgressView progress = new RemixProgressView(activity);
        // The view is attached as the content view before it is driven, so it belongs to the
        // activity's window.
        activity.setContentView(progress);
        progress.setMaxVideoDuration(10000);
        // The four ints are handed over as they stand, with a maximum of 10000 ms set first.
        progress.setSegmentInfos(new int[]{0, 2500, 1, 6000});
        progress.setOnProgressUpdateListener(value -> System.out.println("progress: " + value));
        // p takes the values 1000, 2000 and 3000. After each call the looper runs 100 ms, so
        // anything the view posts reaches the listener before the next call.
        for (long p = 1000; p <= 3000; p += 1000) {
            System.out.println("setProgress(" + p + "): " + progress.setProgress(p));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Repeating 3000 shows what setProgress returns when the value does not change.
        System.out.println("setProgress(3000) again: " + progress.setProgress(3000));
    }
}
