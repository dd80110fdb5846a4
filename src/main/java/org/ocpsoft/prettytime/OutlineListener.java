/*
 * Adds an outline callback that takes a list of points. The preview callback gets an empty
 * default, so an implementer only has to handle the outline.
 */
package org.ocpsoft.prettytime;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.List;

/**
 * FV listener that receives the traced outline, in image coordinates, when the finger lifts. The
 * magnifier preview is ignored unless an implementer wants it.
 */
public interface OutlineListener extends FreeHandListener {
    void onOutline(List<PointF> points);

    @Override
    default void onPreview(Bitmap preview) {
    }
}
