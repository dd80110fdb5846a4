// Stand-in for ML Kit face detection (not served, no model): finds at most one face, computed from
// the image. The subject is the foreground (pixels unlike the edge colour, see ForegroundMask); the
// face is the upper part of it, and with LANDMARK_MODE_ALL it has a MOUTH_BOTTOM landmark low in
// the middle of the face box. No foreground, no face.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ForegroundMask;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            List<Face> faces = new ArrayList<>();
            Rect box = ForegroundMask.of(image.getBitmapInternal()).faceBox(options.getMinFaceSize());
            if (box != null) {
                List<FaceLandmark> landmarks = new ArrayList<>();
                if (options.getLandmarkMode() == FaceDetectorOptions.LANDMARK_MODE_ALL) {
                    PointF mouth = new PointF(box.exactCenterX(), box.top + box.height() * 0.8f);
                    landmarks.add(new FaceLandmark(FaceLandmark.MOUTH_BOTTOM, mouth));
                }
                faces.add(new Face(box, landmarks));
            }
            return Tasks.forResult(faces);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
    }
}
