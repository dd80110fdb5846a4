// Stand-in for ML Kit selfie segmentation (not served, no model): the mask is computed from the
// image, confidence 1 on the foreground (pixels unlike the edge colour, see ForegroundMask) and 0
// elsewhere, at the input's size.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ForegroundMask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Segmenter {

    Segmenter() {
    }

    public Task<SegmentationMask> process(InputImage image) {
        try {
            ForegroundMask foreground = ForegroundMask.of(image.getBitmapInternal());
            int width = foreground.getWidth();
            int height = foreground.getHeight();
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    buffer.putFloat(foreground.isForeground(x, y) ? 1f : 0f);
                }
            }
            buffer.rewind();
            return Tasks.forResult(new SegmentationMask(buffer, width, height));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }
}
