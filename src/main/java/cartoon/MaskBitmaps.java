/*
 * Holds the face crop and its two styled variants for one image.
 */
package cartoon;

import android.graphics.Bitmap;

public class MaskBitmaps {
    public Bitmap croppedBitmap;
    public Bitmap style1Bitmap;
    public Bitmap style2Bitmap;
}
