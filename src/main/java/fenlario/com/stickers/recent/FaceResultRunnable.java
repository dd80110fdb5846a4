/*
 * Passes the original image and its found MaskResult to showStyles on the activity's shared
 * progressDialog.
 */
package fenlario.com.stickers.recent;

class FaceResultRunnable implements Runnable {
    final FaceFoundRunnable foundRunnable;

    FaceResultRunnable(FaceFoundRunnable foundRunnable) {
        this.foundRunnable = foundRunnable;
    }

    @Override
    public void run() {
        foundRunnable.callback.activity.progressDialog.showStyles(foundRunnable.callback.item, foundRunnable.result);
    }
}
