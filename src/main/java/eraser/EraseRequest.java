/*
 * Builder for starting the cut-out screen on an image. Call create, then source, then prepare, and
 * only then start.
 */
package eraser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.github.gabrielbb.cutout.CutOutActivity;

/**
 * Opens the cut-out screen on an image file, so parts of it can be erased. The result comes back
 * to the activity as request 369, the code the editor uses for the cut-out screen.
 */
public class EraseRequest {

    private static final int REQUEST_CODE = 369;

    private Uri source;
    private Intent intent;

    private EraseRequest() {
    }

    public static EraseRequest create() {
        return new EraseRequest();
    }

    public EraseRequest source(Uri source) {
        this.source = source;
        return this;
    }

    /**
     * Builds the request the cut-out screen reads: the image under "tmpFile".
     */
    public EraseRequest prepare() {
        intent = new Intent();
        // A null source is put as is. Only prepare creates the intent that start uses.
        intent.putExtra("tmpFile", source);
        return this;
    }

    public void start(Activity activity) {
        // The target class is set here because the activity is known only at start.
        intent.setClass(activity, CutOutActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
