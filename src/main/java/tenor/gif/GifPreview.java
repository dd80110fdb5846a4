/*
 * A plain holder whose setters and getters pass the two bitmaps through unchanged until destroy
 * recycles them, after which both getters return null.
 */
package tenor.gif;

import android.graphics.Bitmap;

import app.image.BitmapUtils;

/**
 * The first frame of a GIF and the same frame with its background removed.
 */
public class GifPreview {
    private Bitmap gifBitmap;
    private Bitmap gifRmbgBitmap;

    public Bitmap getGifBitmap() {
        return gifBitmap;
    }

    public void setGifBitmap(Bitmap gifBitmap) {
        this.gifBitmap = gifBitmap;
    }

    public Bitmap getGifRmbgBitmap() {
        return gifRmbgBitmap;
    }

    public void setGifRmbgBitmap(Bitmap gifRmbgBitmap) {
        this.gifRmbgBitmap = gifRmbgBitmap;
    }

    /**
     * Recycles both bitmaps; the preview is not usable afterwards.
     */
    public void destroy() {
        BitmapUtils.recycleBitmap(gifBitmap);
        BitmapUtils.recycleBitmap(gifRmbgBitmap);
        // Cleared so the getters return null instead of bitmaps that were recycled.
        gifBitmap = null;
        gifRmbgBitmap = null;
    }
}
