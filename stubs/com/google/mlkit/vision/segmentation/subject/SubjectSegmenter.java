// Stand-in for ML Kit subject segmentation (not served, no model): the subject is computed from
// the image as its foreground (pixels unlike the edge colour, see ForegroundMask); the foreground
// bitmap is the input at its size with everything else transparent.
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ForegroundMask;

public class SubjectSegmenter {

    private final SubjectSegmenterOptions options;

    SubjectSegmenter(SubjectSegmenterOptions options) {
        this.options = options;
    }

    public Task<SubjectSegmentationResult> process(InputImage image) {
        try {
            Bitmap foregroundBitmap = null;
            if (options.isForegroundBitmapEnabled()) {
                ForegroundMask foreground = ForegroundMask.of(image.getBitmapInternal());
                foregroundBitmap = Bitmap.createBitmap(foreground.getWidth(), foreground.getHeight(), Bitmap.Config.ARGB_8888);
                foregroundBitmap.setPixels(foreground.foregroundPixels(), 0, foreground.getWidth(), 0, 0, foreground.getWidth(), foreground.getHeight());
            }
            return Tasks.forResult(new SubjectSegmentationResult(foregroundBitmap));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }
}
