// Stand-in for Android-CutOut (com.github.gabrielbb:cutout, not served): the builder that opens
// CutOutActivity for request 368 and reads its result back.
package com.github.gabrielbb.cutout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CutOut {

    public static final short CUTOUT_ACTIVITY_REQUEST_CODE = 368;
    public static final short CUTOUT_ACTIVITY_RESULT_ERROR_CODE = 3680;

    static final String CUTOUT_EXTRA_SOURCE = "CUTOUT_EXTRA_SOURCE";
    static final String CUTOUT_EXTRA_RESULT = "CUTOUT_EXTRA_RESULT";
    static final String CUTOUT_EXTRA_BORDER = "CUTOUT_EXTRA_BORDER";
    static final String CUTOUT_EXTRA_INTRO = "CUTOUT_EXTRA_INTRO";

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static final class ActivityBuilder {

        private Uri source;
        private boolean bordered;
        private boolean intro;

        private ActivityBuilder() {
        }

        public ActivityBuilder src(Uri source) {
            this.source = source;
            return this;
        }

        /**
         * The result gets a white outline around what is left of the image.
         */
        public ActivityBuilder bordered() {
            this.bordered = true;
            return this;
        }

        /**
         * The screen opens on the source as it is (it has no crop step to skip).
         */
        public ActivityBuilder noCrop() {
            return this;
        }

        /**
         * The screen starts with a line telling how to erase.
         */
        public ActivityBuilder intro() {
            this.intro = true;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CutOutActivity.class);
            intent.putExtra(CUTOUT_EXTRA_SOURCE, source);
            intent.putExtra(CUTOUT_EXTRA_BORDER, bordered);
            intent.putExtra(CUTOUT_EXTRA_INTRO, intro);
            activity.startActivityForResult(intent, CUTOUT_ACTIVITY_REQUEST_CODE);
        }
    }

    public static Uri getUri(Intent data) {
        return data != null ? (Uri) data.getParcelableExtra(CUTOUT_EXTRA_RESULT) : null;
    }

    public static Exception getError(Intent data) {
        return data != null ? (Exception) data.getSerializableExtra(CUTOUT_EXTRA_RESULT) : null;
    }
}
