/*
 * A single callback that hands the implementer a preview bitmap.
 */
package org.ocpsoft.prettytime;

import android.graphics.Bitmap;

/**
 * Listener of FV: receives the magnifier preview around the finger while tracing.
 */
public interface FreeHandListener {
    void onPreview(Bitmap preview);
}
