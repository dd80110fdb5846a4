/*
 * Handles a failed mask lookup by closing the progress dialog and then returning the original
 * image.
 */
package fenlario.com.stickers.recent;

class FaceNotFoundRunnable implements Runnable {
    final FaceCallback callback;

    FaceNotFoundRunnable(FaceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.dismissProgress();
        callback.activity.finishWithResult(callback.item);
    }
}
