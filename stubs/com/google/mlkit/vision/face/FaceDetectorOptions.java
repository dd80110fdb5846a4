// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served): detector options.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;

    private final int landmarkMode;
    private final float minFaceSize;

    private FaceDetectorOptions(int landmarkMode, float minFaceSize) {
        this.landmarkMode = landmarkMode;
        this.minFaceSize = minFaceSize;
    }

    int getLandmarkMode() {
        return landmarkMode;
    }

    float getMinFaceSize() {
        return minFaceSize;
    }

    public static class Builder {
        private int landmarkMode = LANDMARK_MODE_NONE;
        // The real detector's default: faces narrower than a tenth of the image are not reported.
        private float minFaceSize = 0.1f;

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        /**
         * The stand-in traces no contours: the mode is accepted and changes nothing.
         */
        public Builder setContourMode(int contourMode) {
            return this;
        }

        /**
         * The stand-in has one way of working: the mode is accepted and changes nothing.
         */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(landmarkMode, minFaceSize);
        }
    }
}
