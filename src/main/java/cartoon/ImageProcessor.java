/*
 * Builds sticker masks from a picked image. It cuts the subject out with on-device ML Kit
 * segmentation, crops around the largest detected face and makes a bulge-distorted variant centred
 * near the mouth. loadMaskAsync runs loadOrCreateMask through BillingManager.runAsync and reports
 * the outcome through MaskCallback. loadOrCreateMask caches its files under names taken from the
 * Uri's hashCode; it calls removeBackground, saves the cutout, then calls applyBulgeDistortion and
 * saves both styles. Detection and segmentation block with Tasks.await, so these paths must not
 * run on the main thread.
 */
package cartoon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;

import app.image.BitmapUtils;
import fenlario.com.stickers.BillingManager;
import util.FileUtils;

public class ImageProcessor {
    FaceDetectorOptions faceDetectorOptions = new FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL).build();

    /**
     * Decodes the Uri at full size through the content resolver; any failure, including a Uri that
     * cannot be opened, is printed and yields null.
     */
    private Bitmap loadBitmap(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            Bitmap image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return image;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Like loadBitmap, but decodes with the given sample factor truncated to int. A factor of 2
     * halves width and height, so a 4000x3000 image decodes as 2000x1500.
     */
    private Bitmap loadSampledBitmap(Context context, Uri uri, double inSampleSize) {
        InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) inSampleSize;
            inputStream = context.getContentResolver().openInputStream(uri);
            Bitmap image = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Called from finally, so it also closes streams left open when decoding throws; closing an
     * already closed stream has no effect.
     */
    private void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extends the box by a fifth of its size up and to the left and takes 1.2 times its size, so
     * the crop ends at the box's right and bottom edges unless clamping at 0 shifts it. For
     * example, left 100, top 50 and 200x250 give x 60, y 0 and 240x300, clipped to the image.
     */
    private static Bitmap cropAroundRect(Bitmap source, Rect rect) {
        int x = Math.max(0, rect.left - (int) (rect.width() / 5.0));
        int y = Math.max(0, rect.top - (int) (rect.height() / 5.0));
        int width = Math.min(source.getWidth() - x, (int) (rect.width() * 1.2));
        int height = Math.min(source.getHeight() - y, (int) (rect.height() * 1.2));
        return Bitmap.createBitmap(source, x, y, width, height);
    }

    /**
     * Adds fast mode and all contours to the caller's builder, then detects on the bitmap with
     * rotation 0 and blocks until detection finishes. The detector is closed even if the await
     * throws. A failed detection surfaces as the exception from Tasks.await, so any task returned
     * here has completed successfully.
     */
    @NonNull
    private static Task<List<Face>> detectFaces(Bitmap bitmap, FaceDetectorOptions.Builder faceDetectorOptions) throws Exception {

        InputImage image = InputImage.fromBitmap(bitmap, 0);
        FaceDetectorOptions options = faceDetectorOptions
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build();

        FaceDetector detector = FaceDetection.getClient(options);

        if (detector == null) {
            throw new Exception("detector is null");
        }

        Task<List<Face>> result = detector.process(image);
        try {
            Tasks.await(result);
        } finally {
            detector.close();
        }
        return result;
    }

    /**
     * Returns the cached mask paths for the Uri, building them first if needed. A null Uri or any
     * failure returns null. On success the result holds the mask, style1 and style2 Uris, and
     * stylesReady tells whether the style step produced results.
     */
    private MaskResult loadOrCreateMask(final org.ocpsoft.prettytime.StickerActivity activity, Uri maskedImagePickUri) {
        if (maskedImagePickUri == null) {
            return null;
        }
        File cacheDir = getCacheDir(activity);
        MaskResult ans = new MaskResult();
        // All three names come from the Uri's hashCode, so the same Uri always maps to the same
        // files, and Uris with equal hashes share them.
        final File maskImageFile = new File(cacheDir, "mask" + maskedImagePickUri.hashCode());

        final File style1 = new File(cacheDir, "mask_style1" + maskedImagePickUri.hashCode());
        final File style2 = new File(cacheDir, "mask_style2" + maskedImagePickUri.hashCode());

        ans.setMaskUri(Uri.fromFile(maskImageFile));
        ans.setMaskFile(maskImageFile);

        ans.setStyle1Uri(Uri.fromFile(style1));
        ans.setStyle2Uri(Uri.fromFile(style2));
        // An existing mask file counts as a cache hit and nothing is recomputed; styles are marked
        // ready only if the style1 file also exists.
        if (maskImageFile.exists()) {
            if (style1.exists()) {
                ans.setStylesReady(true);
            }
            return ans;
        }
        Bitmap originalBitmap = null;
        Bitmap bitmapMask = null;
        Bitmap resizedBitmap = null;
        try {
            // A null decode makes getWidth throw, which lands in the outer catch and returns null.
            resizedBitmap = loadSampledBitmap(activity, maskedImagePickUri, 2);
            // Small images are reloaded at full resolution
            if (resizedBitmap.getWidth() <= 600 || resizedBitmap.getHeight() <= 700) {
                BitmapUtils.recycleBitmap(resizedBitmap);
                // From here resizedBitmap and originalBitmap are the same object; recycleBitmap
                // skips bitmaps that are already recycled, so the two calls in finally recycle it
                // only once.
                resizedBitmap = originalBitmap = loadBitmap(activity, maskedImagePickUri);
            }

            try {
                bitmapMask = removeBackground(activity, maskedImagePickUri);
            } catch (Exception e) {
                activity.toast("No internet connection: low quality");
                e.printStackTrace();
            }

            // removeBackground reports its own failures as null, so both failure paths end here.
            if (bitmapMask == null) {
                maskImageFile.delete();
                return null;
            }

            // The mask is written before the styles, so its file alone marks the cache. The catch
            // below deletes it if a later step throws, so the next call rebuilds everything.
            saveBitmap(bitmapMask, maskImageFile, getCompressFormat());

            MaskBitmaps maskBitmaps = applyBulgeDistortion(activity, bitmapMask);
            if (maskBitmaps != null) {
                // Set as soon as a face was found, even when style1Bitmap is null because no mouth
                // landmark was detected.
                ans.setStylesReady(true);
                if (maskBitmaps.style1Bitmap != null) {
                    saveBitmap(maskBitmaps.style1Bitmap, style1, getCompressFormat());
                    BitmapUtils.recycleBitmap(maskBitmaps.style1Bitmap);
                }

                if (maskBitmaps.style2Bitmap != null) {
                    saveBitmap(maskBitmaps.style2Bitmap, style2, getCompressFormat());
                    BitmapUtils.recycleBitmap(maskBitmaps.style2Bitmap);
                }
                // style2Bitmap is croppedBitmap itself, so the style2 file holds the unfiltered
                // face crop.
                BitmapUtils.recycleBitmap(maskBitmaps.croppedBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            maskImageFile.delete();
            return null;
        } finally {
            // The saved mask bitmap is released here too; callers only ever get file Uris, not
            // bitmaps.
            recycleBitmap(resizedBitmap);
            recycleBitmap(originalBitmap);
            recycleBitmap(bitmapMask);
        }

        return ans;
    }

    /**
     * Requires a non-empty list. Only a strictly larger bounding-box area replaces the current
     * choice, so on a tie the earlier face is kept.
     */
    private Face findLargestFace(List<Face> faces) {
        Face largestFace = faces.get(0);
        for (int i = 1; i < faces.size(); i++) {
            if (getArea(largestFace.getBoundingBox()) < getArea(faces.get(i).getBoundingBox())) {
                largestFace = faces.get(i);
            }
        }
        return largestFace;
    }

    @NonNull
    private File getCacheDir(org.ocpsoft.prettytime.StickerActivity activity) {
        // Every mask, style and cutout file is placed in the directory FileUtils.trimCacheDir
        // returns for this name.
        return FileUtils.trimCacheDir(activity, "face_cache_dir_limited", 40);
    }

    /**
     * Turns a per-pixel float mask into ARGB pixels for a DST_OUT pass. Each float is read in
     * order as foreground confidence and inverted. Pixels with background confidence of 0.2 or
     * less stay 0, fully transparent, so that part of the image is kept.
     */
    private int[] maskToPixels(SegmentationMask mask) {

        ByteBuffer byteBuffer = mask.getBuffer();
        int maskWidth = mask.getWidth();
        int maskHeight = mask.getHeight();
        int[] colors = new int[maskWidth * maskHeight];

        for (int i = 0; i < maskWidth * maskHeight; i++) {

            double backgroundConfidence =
                    1.0f
                            - byteBuffer.getFloat();
            // Sure background is opaque, uncertain pixels get a partial alpha
            if (backgroundConfidence > 0.9) {
                colors[i] = Color.RED;
            } else if (backgroundConfidence > 0.2) {
                // Alpha rises linearly with confidence. Just above 0.2 it gives about 36.6 - 36.6
                // + 0.5, truncated to 0. At 0.9 it gives 164.61 - 36.6 + 0.5 = 128.51, truncated
                // to 128, so uncertain edges are only partly erased.
                colors[i] = Color.argb(
                        (int) (backgroundConfidence * 182.9 - 36.6 + 0.5),
                        255, 0, 255);
            }
        }
        return colors;
    }

    private int getArea(Rect rect) {
        return rect.width() * rect.height();
    }

    /**
     * Cuts the subject out of the image, returns it cropped by BitmapUtils.cropToContent, and
     * saves it to an rm-prefixed cache file. It tries the subject segmenter first and falls back
     * to the selfie segmenter. It returns null if both give nothing or anything throws, and
     * analytics events record which path ran.
     */
    private Bitmap removeBackground(org.ocpsoft.prettytime.StickerActivity context, Uri maskedImagePickUri) {
        File maskImageFile = new File(getCacheDir(context), "rm" + maskedImagePickUri.hashCode());
        Bitmap bitmapMask = null;
        Bitmap sampledBitmap = null;
        try {
            Trace myTrace = FirebasePerformance.getInstance().newTrace("rmbg_offline");
            myTrace.start();

            sampledBitmap = loadSampledBitmap(context, maskedImagePickUri, 2);
            // The floor here is 400 pixels, unlike the 600x700 check in loadOrCreateMask; a null
            // sampled decode also triggers a full-size load.
            if (sampledBitmap == null || (sampledBitmap.getWidth() <= 400 || sampledBitmap.getHeight() <= 400)) {
                BitmapUtils.recycleBitmap(sampledBitmap);
                sampledBitmap = loadBitmap(context, maskedImagePickUri);
            }

            InputImage image = InputImage.fromBitmap(sampledBitmap, 0);
            try {
                SubjectSegmenterOptions options =
                        new SubjectSegmenterOptions.Builder()
                                .enableForegroundConfidenceMask()
                                .enableForegroundBitmap()
                                .build();
                SubjectSegmenter segmenter = SubjectSegmentation.getClient(options);
                Task<SubjectSegmentationResult> result =
                        segmenter.process(image);

                try {
                    Tasks.await(result);
                } finally {
                    segmenter.close();
                }
                // A missing foreground bitmap is thrown as an exception, so the catch below takes
                // the selfie fallback.
                if (result != null && result.getResult() != null &&
                        result.getResult().getForegroundBitmap() != null) {
                    bitmapMask = result.getResult().getForegroundBitmap();
                } else {
                    throw new Exception("SubjectSegmenterOptions null");
                }
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
                analytics.logEvent("segmentation_subject_success", null);
            } catch (Exception e) {
                // Fall back to the selfie segmenter and cut the background out with its mask
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
                analytics.logEvent("segmentation_subject_failed", null);
                SelfieSegmenterOptions options =
                        new SelfieSegmenterOptions.Builder()
                                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                                .build();
                Segmenter segmenter = Segmentation.getClient(options);
                Task<SegmentationMask> result =
                        segmenter.process(image);
                try {
                    Tasks.await(result);
                } finally {
                    segmenter.close();
                }
                // If the fallback itself throws, the outer catch logs it and the method returns
                // null.
                if (result != null && result.getResult() != null) {
                    SegmentationMask mask = result.getResult();
                    int maskWidth = mask.getWidth();
                    int maskHeight = mask.getHeight();
                    Bitmap maskBitmap =
                            Bitmap.createBitmap(
                                    maskToPixels(mask), maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    // DST_OUT erases the destination wherever the drawn source has alpha: opaque
                    // red erases fully and partial alpha erases partly.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    bitmapMask = Bitmap.createBitmap(sampledBitmap.getWidth(), sampledBitmap.getHeight(), sampledBitmap.getConfig());
                    Canvas canvas = new Canvas(bitmapMask);
                    // The image is copied into a new bitmap before erasing, so sampledBitmap stays
                    // untouched and can be recycled in finally.
                    canvas.drawBitmap(sampledBitmap, 0, 0, null);
                    canvas.drawBitmap(maskBitmap, 0, 0, paint);
                    BitmapUtils.recycleBitmap(maskBitmap);
                    FirebaseAnalytics analytics2 = FirebaseAnalytics.getInstance(context.getApplicationContext());
                    analytics2.logEvent("segmentation_success", null);
                }
            }
            myTrace.stop();
            if (bitmapMask == null) {
                return null;
            }

            Bitmap result = BitmapUtils.cropToContent(bitmapMask);

            // Uses the same format rule as getCompressFormat: PNG up to API 25, WEBP above.
            BitmapUtils.saveBitmap(result, maskImageFile, android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP);

            return result;
        } catch (Exception e) {
            FirebaseAnalytics analytics2 = FirebaseAnalytics.getInstance(context.getApplicationContext());
            analytics2.logEvent("segmentation_all_exception", null);
            e.printStackTrace();
        } finally {
            // Only sampledBitmap is released here; the returned bitmap belongs to the caller,
            // which recycles it after saving.
            BitmapUtils.recycleBitmap(sampledBitmap);
        }
        return null;
    }

    /**
     * PNG on API 25 (N_MR1) and below, WEBP on newer releases; removeBackground repeats the same
     * test inline.
     */
    public Bitmap.CompressFormat getCompressFormat() {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1) {
            return Bitmap.CompressFormat.PNG;
        }
        return Bitmap.CompressFormat.WEBP;
    }

    /**
     * Deletes and recreates the file, then writes the bitmap at quality 90, which PNG ignores
     * because it is lossless. A false from compress becomes an IOException, other exceptions pass
     * through unchanged, and a failing close is only printed.
     */
    public void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat compressFormat) throws IOException {
        FileOutputStream out = null;
        try {
            file.delete();
            file.createNewFile();
            out = new FileOutputStream(file);
            if (!bitmap.compress(compressFormat, 90, out)) {
                throw new IOException("compress failed " + file);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (out != null) out.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs loadOrCreateMask through BillingManager.runAsync and calls exactly one callback method
     * from inside that runnable. The blocking ML Kit calls require that runnable to run off the
     * main thread.
     */
    public void loadMaskAsync(final org.ocpsoft.prettytime.StickerActivity stickerActivity, final Uri uri, final MaskCallback maskCallback) {
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                MaskResult mask = loadOrCreateMask(stickerActivity, uri);
                if (mask != null) {
                    maskCallback.onSuccess(mask);
                } else {
                    maskCallback.onFailure();
                }
            }
        });
    }

    /**
     * Returns a crop about twice the size of the largest face and centred on it, clamped to the
     * image. It returns null when the image is null, no face is found or anything throws. The
     * mouth position is only printed.
     */
    public Bitmap cropFace(Bitmap image) {
        if (image == null) {
            return null;
        }
        try {
            Task<List<Face>> faces = detectFaces(image, new FaceDetectorOptions.Builder());

            if (faces != null && faces.getResult() != null && !faces.getResult().isEmpty()) {
                List<Face> tempFaces = faces.getResult();
                Face largestFace = findLargestFace(tempFaces);
                Rect boundingBox = largestFace.getBoundingBox();

                FaceLandmark mouthLandmark = largestFace.getLandmark(FaceLandmark.MOUTH_BOTTOM);
                if (mouthLandmark != null) {
                    PointF position = mouthLandmark.getPosition();
                    System.out.println(position);

                }
                // A box at left 100 and width 200 gives x 0 and width 400, ending 100 pixels past
                // the box's right edge, the same margin as on the left.
                int x = Math.max(0, boundingBox.left - (int) (boundingBox.width() / 2.0));
                int y = Math.max(0, boundingBox.top - (int) (boundingBox.height() / 2.0));
                return Bitmap.createBitmap(image, x, y, Math.min(image.getWidth() - x, (int) (boundingBox.width() * 2.0)), Math.min(image.getHeight() - y, (int) (boundingBox.height() * 2.0)));
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Runs two detection passes: the largest face on the whole image, found without landmarks,
     * decides the crop, and a landmark pass on the crop finds the mouth. Returns null when no face
     * is found or anything throws. Otherwise style2 is the crop, and style1 is set only when a
     * mouth landmark was found.
     */
    public MaskBitmaps applyBulgeDistortion(Activity activity, Bitmap image) {
        try {
            MaskBitmaps ans = new MaskBitmaps();
            if (image == null) {
                return null;
            }

            FaceDetectorOptions.Builder builder = new FaceDetectorOptions.Builder().setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE);
            Task<List<Face>> faces = detectFaces(image, builder);
            if (faces != null && faces.getResult() != null && !faces.getResult().isEmpty()) {
                List<Face> tempFaces = faces.getResult();
                Face largestFace = findLargestFace(tempFaces);
                Rect boundingBox = largestFace.getBoundingBox();

                ans.croppedBitmap = cropAroundRect(image, boundingBox);

                // Because this pass runs on the crop, landmark positions are in crop coordinates,
                // which the division by the crop size below relies on.
                Task<List<Face>> mouthFace = detectFaces(ans.croppedBitmap, new FaceDetectorOptions.Builder().setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL));

                if (mouthFace != null && mouthFace.getResult() != null && mouthFace.getResult().size() > 0) {
                    // The crop is built around the largest face, so the first face found in it is
                    // used without a size check.
                    Face face = mouthFace.getResult().get(0);
                    FaceLandmark mouthLandmark = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);
                    if (mouthLandmark != null) {
                        // Bulge centred slightly above the bottom of the mouth
                        PointF position = mouthLandmark.getPosition();
                        GPUImage gpuImage = new GPUImage(activity);
                        // The centre is passed as fractions of the crop. A 240x300 crop with the
                        // mouth at (120, 200) gives x 0.5 and y (200 - 20) / 300 = 0.6; the
                        // 20-pixel lift is clamped so y never drops below 0.
                        float x = position.x / ans.croppedBitmap.getWidth();
                        float offset = 20;
                        float y = Math.max(position.y - offset, 0) / ans.croppedBitmap.getHeight();
                        gpuImage.setFilter(new GPUImageBulgeDistortionFilter(0.22f, 0.5f, new PointF(x, y)));
                        gpuImage.setImage(ans.croppedBitmap);
                        ans.style1Bitmap = gpuImage.getBitmapWithFilterApplied();
                    }
                }

                ans.style2Bitmap = ans.croppedBitmap;
                return ans;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Accepts null and skips bitmaps that are already recycled, so repeated calls on the same
     * bitmap are harmless.
     */
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

}
