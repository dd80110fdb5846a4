/*
 * Removes the background from still images and animated GIFs with on-device ML Kit segmentation.
 * rmbgOnline first asks subject segmentation for a foreground bitmap; if that fails it falls back
 * to a selfie mask that is erased out of a copy of the source. rmbgFrame and findAsynch are entry
 * points to rmbgOnline: the first holds the instance lock, the second runs it through
 * BillingManager's runAsync and reports through a callback. makeGifPreview and rmbgGif decode GIF
 * frames and pass them through rmbgFrame; rmbgGif re-encodes the results into a new GIF. A single
 * volatile flag, shared by every findAsynch call, lets stop suppress pending callbacks.
 */
package tenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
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
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import app.image.BitmapUtils;

import org.ocpsoft.prettytime.StickerActivity;

import fenlario.com.stickers.BitmapCallback;
import fenlario.com.stickers.BillingManager;

import tenor.gif.GifPreview;

public class FrClient {


    private int STICKER_SIZE_WORK;
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static FrClient instance;

    /**
     * Context from the first getInstance call; later calls never replace it.
     */
    private Context context;
    /**
     * Written by stop and findAsynch on the caller's thread and read by the worker, hence
     * volatile.
     */
    private volatile boolean stopped;

    private FrClient(final Context context) {
        this.context = context;
    }

    /**
     * Close failures are only logged, so rmbgGif can call this on both its error and cleanup
     * paths.
     */
    private void closeStream(final OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the existing instance when there is one, ignoring the context argument.
     */
    public static FrClient getInstance(final Context context) {
        if (instance == null) {
            instance = new FrClient(context);
        }
        return instance;
    }

    /**
     * Reads one float per pixel, the foreground confidence, and turns the background share into
     * alpha for a DST_OUT eraser; RGB does not matter. back above 0.9 gives full alpha, which
     * erases the pixel completely. Between 0.2 and 0.9 alpha ramps linearly: back 0.5 gives
     * 182.9*0.5-36.6+0.5 = 55.35, truncated to 55, and back 0.9 gives 128. At 0.2 or below the
     * entry stays 0, so the pixel is kept.
     */
    private int[] maskColorsFromByteBuffer(SegmentationMask mask) {
        ByteBuffer bytebuffer = mask.getBuffer();
        int[] colors = new int[mask.getHeight() * mask.getWidth()];
        for (int i = 0; i < colors.length; i++) {
            double back = 1.0f - bytebuffer.getFloat();
            if (back > 0.9) {
                colors[i] = Color.RED;
            } else if (back > 0.2) {
                // Adding 0.5 before the int cast rounds rather than truncates.
                int alpha = (int) (182.9 * back - 36.6 + 0.5);
                colors[i] = Color.argb(alpha, 255, 0, 255);
            }
        }
        return colors;
    }


    /**
     * Synchronized, so this instance runs only one segmentation at a time through this path;
     * findAsynch calls rmbgOnline directly and does not take this lock.
     */
    public synchronized Bitmap rmbgFrame(Bitmap bitmap) {
        return rmbgOnline(context, bitmap);
    }

    /**
     * Returns null only when both segmenters fail; their errors are logged, not thrown.
     */
    private Bitmap rmbgOnline(Context context, Bitmap bitmap) {


        Bitmap result = null;
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        try {
            //Subject segmentation
            SubjectSegmenterOptions.Builder builder = new SubjectSegmenterOptions.Builder();
            builder.enableForegroundConfidenceMask();
            builder.enableForegroundBitmap();
            SubjectSegmenterOptions options = builder.build();
            // A new client is created for each call.
            SubjectSegmenter segmenter = SubjectSegmentation.getClient(options);
            Task<SubjectSegmentationResult> task = segmenter.process(image);
            // Blocks until the model finishes, so this must run off the main thread. The client is
            // closed when its task ends, so no model is left open after a call.
            try {
                Tasks.await(task);
            } finally {
                segmenter.close();
            }
            // Every null along this chain throws, and the catch below uses that throw to switch to
            // selfie segmentation.
            SubjectSegmentationResult segmentationResult = null;
            if (task != null) {
                segmentationResult = task.getResult();
                if (segmentationResult != null) {
                    Bitmap foregroundBitmap = segmentationResult.getForegroundBitmap();
                    if (foregroundBitmap != null) {
                        result = foregroundBitmap;
                    } else {
                        throw new Exception("SubjectSegmenterOptions null");
                    }
                } else {
                    throw new Exception("SubjectSegmenterOptions null");
                }
            } else {
                throw new Exception("SubjectSegmenterOptions null");
            }
        } catch (final Exception e) {
            //Selfie
            try {

                // SINGLE_IMAGE_MODE treats each call as an unrelated image rather than a video
                // stream.
                final SelfieSegmenterOptions options =
                        new SelfieSegmenterOptions.Builder()
                                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                                .build();
                final Segmenter segmenter = Segmentation.getClient(options);
                final Task<SegmentationMask> task = segmenter.process(image);
                try {
                    Tasks.await(task);
                } finally {
                    segmenter.close();
                }
                final SegmentationMask mask = task == null ? null : task.getResult();
                if (mask != null) {
                    // The mask bitmap is built at the mask's own size and drawn at the origin over
                    // the source.
                    final Bitmap maskBitmap = Bitmap.createBitmap(maskColorsFromByteBuffer(mask), mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                    final Paint paint = new Paint();
                    // DST_OUT scales each destination pixel's alpha by one minus the mask's alpha,
                    // so red pixels clear fully and ramp pixels fade.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    // Draws into a fresh copy, so the caller's bitmap is left unchanged.
                    result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    final Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    canvas.drawBitmap(maskBitmap, 0, 0, paint);
                    // The mask bitmap is only needed for the draw, so it is released here.
                    BitmapUtils.recycleBitmap(maskBitmap);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }


    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the results of the findAsynch calls under way: their callbacks are not called.
     */
    public void stop() {
        // The flag is shared: a later findAsynch resets it, so callbacks of older calls still
        // running are delivered again.
        stopped = true;
    }

    /**
     * The activity is passed to rmbgOnline as its context.
     */
    public void findAsynch(final StickerActivity activity, final Bitmap imageBitmap, final BitmapCallback callback) {
        stopped = false;
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception or null result reports onFailed, so the callback gets exactly
                    // one call unless stop was called.
                    Bitmap bitmap = rmbgOnline(activity, imageBitmap);
                    // Checked only after segmentation completes; stop does not cancel the work, it
                    // only drops the result.
                    if (stopped) return;
                    if (bitmap != null) {
                        callback.onLoaded(bitmap);
                    } else {
                        callback.onFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Crops to a circle: an opaque anti-aliased disc is drawn, then SRC_IN keeps bitmap pixels
     * only where the disc is. The radius is half the width, so a 200x100 bitmap gets a radius-100
     * circle centred at (100, 50) that trims only the left and right edges.
     */
    public Bitmap getCroppedBitmap(Bitmap bmp) {
        Bitmap output = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so pixels outside the disc stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2,
                bmp.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    /**
     * Uses only the first frame: the preview keeps that bitmap and its background-removed version,
     * which is null if both segmenters failed. Throws when no frame can be read; the decoder is
     * stopped in every case.
     */
    public GifPreview makeGifPreview(final File sourceFile) throws Exception {
        GifPreview gifPreview = null;
        GifFileDecoder decoder = null;
        try {
            decoder = new GifFileDecoder(sourceFile);
            decoder.start();
            final Bitmap sourceBitmap = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
            int[] sourcePixels = decoder.readFrame();
            if (sourcePixels != null) {
                sourceBitmap.copyPixelsFromBuffer(IntBuffer.wrap(sourcePixels));
                gifPreview = new GifPreview();
                gifPreview.setGifBitmap(sourceBitmap);
                Bitmap rmbgFrame = rmbgFrame(sourceBitmap);
                gifPreview.setGifRmbgBitmap(rmbgFrame);
            } else {
                // Not handed to a preview, so it is freed here before failing.
                sourceBitmap.recycle();
                throw new Exception();
            }

        } finally {
            if (decoder != null) {
                decoder.stop();
            }
        }
        return gifPreview;
    }

    /**
     * Writes the background-removed frames as a new GIF at 10 frames per second with a repeat
     * count of 0. On any failure the partial output file is deleted and the cause is rethrown,
     * wrapped.
     */
    public void rmbgGif(final File inputFile, final File outputFile) throws Exception {
        final AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setFrameRate(10f);
        encoder.setRepeat(0);
        // Recreating the file makes sure no old contents remain before encoding.
        outputFile.delete();
        outputFile.createNewFile();

        final FileOutputStream outputStream = new FileOutputStream(outputFile);
        final GifFileDecoder decoder = new GifFileDecoder(inputFile);
        Bitmap sourceBitmap = null;
        List<Bitmap> lastBitmaps = new ArrayList<>();
        try {
            encoder.start(outputStream);
            decoder.start();
            // One bitmap is reused for every decoded frame.
            sourceBitmap = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
            while (true) {
                decoder.getDelay();
                int[] sourcePixels = decoder.readFrame();
                if (sourcePixels != null) {

                    // only the first frames are processed
                    if (decoder.getFrameIndex() > 28) {
                        break;
                    }

                    Log.d("fr", "frame index " + decoder.getFrameIndex());
                    sourceBitmap.copyPixelsFromBuffer(IntBuffer.wrap(sourcePixels));
                    // Each frame is centre-cropped to a square of its shorter side, e.g. 480x360
                    // becomes 360x360, before segmentation.
                    int side = BitmapUtils.getMinSide(sourceBitmap);
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(sourceBitmap, side, side);
                    final Bitmap rmbgFrame = rmbgFrame(thumbnail);
                    encoder.addFrame(rmbgFrame);
                    // All bitmaps are kept until the finally block recycles them.
                    lastBitmaps.add(sourceBitmap);
                    lastBitmaps.add(thumbnail);
                    lastBitmaps.add(rmbgFrame);

                } else {
                    break;
                }
            }
            // A false return from finish counts as a failure, so the catch below deletes the file.
            if (!encoder.finish()) {
                throw new Exception("finish=false");
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // The stream is closed before deleting, so the deleted file is not left open.
            closeStream(outputStream);
            outputFile.delete();
            throw new Exception(e);
        } finally {
            decoder.stop();
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            closeStream(outputStream);
            for (Bitmap item : lastBitmaps) {
                BitmapUtils.recycleBitmap(item);
            }

        }
    }


}
