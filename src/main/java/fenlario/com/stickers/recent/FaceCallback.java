/*
 * Handles the result of the face-mask lookup that RecentActivity.detectFace starts for one picked
 * image. Each outcome logs an analytics event and then hands a runnable to the activity's runUI. A
 * found mask leads on to style choices. A miss returns the image unchanged.
 */
package fenlario.com.stickers.recent;

import com.google.firebase.analytics.FirebaseAnalytics;

import cartoon.MaskCallback;
import cartoon.MaskResult;
import cartoon.UriWrapper;

class FaceCallback implements MaskCallback {
    final RecentActivity activity;
    final UriWrapper item;

    FaceCallback(RecentActivity activity, UriWrapper item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onSuccess(final MaskResult result) {
        FirebaseAnalytics.getInstance(
                activity.getApplicationContext()).
                logEvent("face_found", null);
        activity.runUI(new FaceFoundRunnable(this, result));
    }

    @Override
    public void onFailure() {
        FirebaseAnalytics.getInstance(
                activity.getApplicationContext()).
                logEvent("face_not_found", null);
        activity.runUI(new FaceNotFoundRunnable(this));
    }
}
