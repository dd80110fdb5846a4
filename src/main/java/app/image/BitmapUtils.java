/*
 * Static helpers that load, save, scale and clean up ARGB_8888 bitmaps, used as a chain when
 * building stickers: scale to fit with resizeKeepAspect, pad with centerInSquare, trim with
 * cropToContent, drop specks with removeSmallRegions, check the result with isNearlyBlank, and
 * write it with saveBitmap. Every pixel scan reads the whole bitmap into one int array with
 * getPixels. The scans share ALPHA_THRESHOLD, so all of them agree on which pixels count as
 * visible. Apart from resizeKeepAspect's same-instance case and the early returns, each method
 * returns a new bitmap, and the caller must recycle the input itself.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers shared by the editors, the pack code and the cartoon code.
 */
public class BitmapUtils {

    /**
     * Pixels with alpha at or below this count as transparent.
     */
    private static final int ALPHA_THRESHOLD = 10;

    /**
     * Null and already recycled bitmaps are ignored.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // Because of the isRecycled check, one instance can be passed twice, for example when
        // resizeKeepAspect returned its input unchanged.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Scales the bitmap, up or down, to the largest size that fits maxWidth x maxHeight with the
     * same aspect ratio. Returns the same instance when its size already is that size, and null
     * for a null bitmap.
     */
    public static Bitmap resizeKeepAspect(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller ratio decides, so both sides fit. For example, 1024x768 into 512x512 gives
        // min(0.5, 0.667) = 0.5, which makes 512x384.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        // The floor of 1 keeps createScaledBitmap from getting a zero side when a limit is 0 or
        // the ratio is very small.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        if (newWidth == width && newHeight == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Throws on a null bitmap, unlike the helpers above that check for null.
     */
    public static int getMinSide(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Decodes the file as ARGB_8888; null when it can't be decoded.
     */
    public static Bitmap loadBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Writes the bitmap into the file in the given format at quality 90, replacing what it held.
     */
    public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        // Opening the stream truncates an existing file. close() in finally runs even when
        // compress fails or throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("compress failed " + file);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    public static void saveBitmapAsPng(Bitmap bitmap, File file) throws IOException {
        saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    /**
     * A new transparent size x size bitmap with the given one drawn at its centre.
     */
    public static Bitmap centerInSquare(Bitmap bitmap, int size) {
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawColor(Color.TRANSPARENT);
        // Half of the leftover space goes to each side. For example, 512x384 in 512 gives left 0
        // and top 64. A bitmap larger than size gets negative offsets and is clipped equally on
        // both sides.
        float left = (size - bitmap.getWidth()) / 2f;
        float top = (size - bitmap.getHeight()) / 2f;
        canvas.drawBitmap(bitmap, left, top, new Paint(Paint.FILTER_BITMAP_FLAG));
        return square;
    }

    /**
     * A new bitmap cut to the bounding box of the pixels that are not transparent. A bitmap with
     * no such pixel is returned as it is.
     */
    public static Bitmap cropToContent(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The min values start past the far edge and the max values start at -1, so the first
        // visible pixel sets all four. maxX still being -1 afterwards means no visible pixel was
        // found.
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.alpha(pixels[y * width + x]) > ALPHA_THRESHOLD) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) {
            return bitmap;
        }
        // The bounds are inclusive, hence the +1. Visible pixels only in columns 3..7 give a width
        // of 5.
        Bitmap cropped = Bitmap.createBitmap(maxX - minX + 1, maxY - minY + 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        // Drawing at the negative offset moves the box's top-left corner to (0,0), and the canvas
        // clips the rest.
        canvas.drawBitmap(bitmap, -minX, -minY, null);
        return cropped;
    }

    /**
     * A new bitmap where every connected area of visible pixels (4-neighbour) smaller than a
     * twentieth of the largest area is made transparent, e.g. specks left around a cut-out.
     */
    public static Bitmap removeSmallRegions(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Label 0 means not yet visited. Regions are numbered from 1, so sizes[0] is never used.
        int[] labels = new int[pixels.length];
        int[] sizes = new int[16];
        // Each pixel is labelled before it is pushed, so it is pushed at most once. A stack of
        // pixels.length entries is therefore always big enough.
        int[] stack = new int[pixels.length];
        int regions = 0;
        int largest = 0;
        for (int start = 0; start < pixels.length; start++) {
            if (labels[start] != 0 || Color.alpha(pixels[start]) <= ALPHA_THRESHOLD) continue;
            regions++;
            // Doubling keeps sizes indexable by the new label, since sizes[regions] is written
            // after the flood fill.
            if (regions >= sizes.length) {
                int[] grown = new int[sizes.length * 2];
                System.arraycopy(sizes, 0, grown, 0, sizes.length);
                sizes = grown;
            }
            int size = 0;
            int top = 0;
            stack[top++] = start;
            labels[start] = regions;
            // An iterative flood fill with an explicit stack, so large regions cannot overflow the
            // call stack the way recursion could.
            while (top > 0) {
                int p = stack[--top];
                size++;
                // Recovers column and row from the flat index, so that neighbours across a row
                // edge are not joined.
                int x = p % width;
                int y = p / width;
                if (x > 0) top = visit(pixels, labels, stack, top, p - 1, regions);
                if (x < width - 1) top = visit(pixels, labels, stack, top, p + 1, regions);
                if (y > 0) top = visit(pixels, labels, stack, top, p - width, regions);
                if (y < height - 1) top = visit(pixels, labels, stack, top, p + width, regions);
            }
            sizes[regions] = size;
            if (size > largest) largest = size;
        }

        // Integer division. A largest region of 2000 pixels removes regions under 100. Below 20
        // pixels minSize is 0, so nothing is removed.
        int minSize = largest / 20;
        for (int i = 0; i < pixels.length; i++) {
            int label = labels[i];
            if (label != 0 && sizes[label] < minSize) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Labels and pushes neighbour p when it is visible and unlabelled, and returns the new stack
     * top for the caller to keep.
     */
    private static int visit(int[] pixels, int[] labels, int[] stack, int top, int p, int label) {
        if (labels[p] == 0 && Color.alpha(pixels[p]) > ALPHA_THRESHOLD) {
            labels[p] = label;
            stack[top++] = p;
        }
        return top;
    }

    /**
     * True when fewer than 1% of the pixels are visible (a null bitmap too), e.g. a background
     * removal that took away the whole picture.
     */
    public static boolean isNearlyBlank(Bitmap bitmap) {
        if (bitmap == null) return true;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int visible = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) > ALPHA_THRESHOLD) visible++;
        }
        // Integer division. 512x512 = 262144 pixels needs at least 2621 visible ones. A bitmap
        // under 100 pixels has a threshold of 0 and is never reported blank.
        return visible < pixels.length / 100;
    }
}
