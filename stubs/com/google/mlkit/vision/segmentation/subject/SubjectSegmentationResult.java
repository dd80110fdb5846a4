// Stand-in for ML Kit subject segmentation (not served): what the segmenter found.
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public class SubjectSegmentationResult {

    private final Bitmap foregroundBitmap;

    SubjectSegmentationResult(Bitmap foregroundBitmap) {
        this.foregroundBitmap = foregroundBitmap;
    }

    /**
     * The input with its background transparent; null unless enableForegroundBitmap was set.
     */
    public Bitmap getForegroundBitmap() {
        return foregroundBitmap;
    }
}
