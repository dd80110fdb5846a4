// Stand-in for ML Kit subject segmentation (com.google.android.gms:play-services-mlkit-subject-segmentation,
// not served): segmenter options.
package com.google.mlkit.vision.segmentation.subject;

public class SubjectSegmenterOptions {

    private final boolean foregroundBitmap;

    private SubjectSegmenterOptions(boolean foregroundBitmap) {
        this.foregroundBitmap = foregroundBitmap;
    }

    boolean isForegroundBitmapEnabled() {
        return foregroundBitmap;
    }

    public static class Builder {
        private boolean foregroundBitmap;

        /**
         * Callers read no confidence mask from the result: the option is accepted and adds none.
         */
        public Builder enableForegroundConfidenceMask() {
            return this;
        }

        public Builder enableForegroundBitmap() {
            foregroundBitmap = true;
            return this;
        }

        public SubjectSegmenterOptions build() {
            return new SubjectSegmenterOptions(foregroundBitmap);
        }
    }
}
