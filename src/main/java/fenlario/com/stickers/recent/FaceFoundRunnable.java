/*
 * Holds a found MaskResult with its callback, and when run posts a FaceResultRunnable through
 * runUI instead of acting itself.
 */
package fenlario.com.stickers.recent;

import cartoon.MaskResult;

class FaceFoundRunnable implements Runnable {
    final FaceCallback callback;
    final MaskResult result;

    FaceFoundRunnable(FaceCallback callback, MaskResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.activity.runUI(new FaceResultRunnable(this));
    }
}
