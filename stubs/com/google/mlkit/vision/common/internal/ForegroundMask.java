// Stand-in for ML Kit (not served): the shared plain analysis behind the stand-in detectors, which
// have no models. The foreground is every pixel unlike the background: an image whose edge has
// transparent pixels is already cut out, so its transparent pixels are the background; otherwise
// the background is the commonest colour along the edge, and pixels close to it (or transparent).
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public final class ForegroundMask {

    private static final int OPAQUE_ALPHA = 128;
    private static final int COLOUR_TOLERANCE = 40;

    private final int width;
    private final int height;
    private final int[] pixels;
    private final boolean[] foreground;
    private final Rect bounds;

    private ForegroundMask(int width, int height, int[] pixels, boolean[] foreground, Rect bounds) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.foreground = foreground;
        this.bounds = bounds;
    }

    public static ForegroundMask of(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] edge = edgePixels(pixels, width, height);
        boolean cutOut = false;
        for (int pixel : edge) {
            if (Color.alpha(pixel) < OPAQUE_ALPHA) {
                cutOut = true;
                break;
            }
        }
        int background = cutOut ? 0 : commonestColour(edge);

        boolean[] foreground = new boolean[pixels.length];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                boolean inside = Color.alpha(pixel) >= OPAQUE_ALPHA && (cutOut || !isClose(pixel, background));
                if (inside) {
                    foreground[y * width + x] = true;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        Rect bounds = right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
        return new ForegroundMask(width, height, pixels, foreground, bounds);
    }

    private static int[] edgePixels(int[] pixels, int width, int height) {
        int[] edge = new int[2 * width + 2 * height];
        int n = 0;
        for (int x = 0; x < width; x++) {
            edge[n++] = pixels[x];
            edge[n++] = pixels[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            edge[n++] = pixels[y * width];
            edge[n++] = pixels[y * width + width - 1];
        }
        return edge;
    }

    /**
     * The mean of the edge pixels in the most frequent colour bucket (16 levels per channel).
     */
    private static int commonestColour(int[] edge) {
        Map<Integer, int[]> buckets = new HashMap<>();
        int[] best = null;
        for (int pixel : edge) {
            int key = pixel & 0xF0F0F0;
            int[] sum = buckets.get(key);
            if (sum == null) {
                sum = new int[4];
                buckets.put(key, sum);
            }
            sum[0]++;
            sum[1] += Color.red(pixel);
            sum[2] += Color.green(pixel);
            sum[3] += Color.blue(pixel);
            if (best == null || sum[0] > best[0]) {
                best = sum;
            }
        }
        return Color.rgb(best[1] / best[0], best[2] / best[0], best[3] / best[0]);
    }

    private static boolean isClose(int pixel, int colour) {
        return Math.abs(Color.red(pixel) - Color.red(colour)) <= COLOUR_TOLERANCE
                && Math.abs(Color.green(pixel) - Color.green(colour)) <= COLOUR_TOLERANCE
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) <= COLOUR_TOLERANCE;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isForeground(int x, int y) {
        return foreground[y * width + x];
    }

    /**
     * The smallest rectangle holding the foreground, or null when there is none.
     */
    public Rect getBounds() {
        return bounds;
    }

    /**
     * The image's pixels with the background made transparent.
     */
    public int[] foregroundPixels() {
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            result[i] = foreground[i] ? pixels[i] : Color.TRANSPARENT;
        }
        return result;
    }

    /**
     * The face of a portrait: the head is the upper 40% of the foreground, narrowed to the
     * foreground's extent in those rows, and the face is that box less a tenth on each side. Null
     * when there is no foreground or the face would be narrower than minFaceSize times the width.
     */
    public Rect faceBox(float minFaceSize) {
        if (bounds == null) {
            return null;
        }
        int headBottom = bounds.top + Math.max(1, (int) Math.ceil(bounds.height() * 0.4));
        int headLeft = bounds.right, headRight = bounds.left - 1;
        for (int y = bounds.top; y < headBottom; y++) {
            for (int x = bounds.left; x < bounds.right; x++) {
                if (foreground[y * width + x]) {
                    headLeft = Math.min(headLeft, x);
                    headRight = Math.max(headRight, x);
                }
            }
        }
        int headWidth = headRight + 1 - headLeft;
        int headHeight = headBottom - bounds.top;
        Rect face = new Rect(headLeft + headWidth / 10, bounds.top + headHeight / 10,
                headRight + 1 - headWidth / 10, headBottom - headHeight / 10);
        if (face.width() <= 0 || face.height() <= 0 || face.width() < minFaceSize * width) {
            return null;
        }
        return face;
    }
}
