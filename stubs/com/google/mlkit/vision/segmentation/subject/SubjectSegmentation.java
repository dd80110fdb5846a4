// Stand-in for ML Kit subject segmentation (not served): hands out segmenters.
package com.google.mlkit.vision.segmentation.subject;

public class SubjectSegmentation {

    private SubjectSegmentation() {
    }

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return new SubjectSegmenter(options);
    }
}
