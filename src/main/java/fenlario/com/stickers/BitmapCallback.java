/*
 * Callback pair for an asynchronous bitmap load: onLoaded with the result, or onFailed.
 */
package fenlario.com.stickers;

import android.graphics.Bitmap;

public interface BitmapCallback
{
    void onLoaded(Bitmap bitmap);
    void onFailed();
}
