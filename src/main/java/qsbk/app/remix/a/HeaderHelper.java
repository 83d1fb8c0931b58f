/*
 * Starts camera capture or the image picker with startActivityForResult on the held activity; the
 * request codes 201 and 202 let that activity's onActivityResult tell which one returned.
 */
package qsbk.app.remix.a;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Header (user picture) helper: starts the camera capture or the image picker for a result.
 */
public class HeaderHelper {
    public static final int REQUEST_CODE_CAPTURE = 201;
    public static final int REQUEST_CODE_CONTENT = 202;

    private final Activity activity;

    public HeaderHelper(Activity activity) {
        this.activity = activity;
    }

    public void getPicFromCapture() {
        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail in the result's
        // "data" extra.
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAPTURE);
    }

    public void getPicFromContent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_CONTENT);
    }
}
