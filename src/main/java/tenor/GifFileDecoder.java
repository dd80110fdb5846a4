/*
 * Wraps Glide's StandardGifDecoder. start loads the whole file into memory and parses it.
 * readFrame is then called again and again for frames in order, while getDelay and getFrameIndex
 * describe the current position, and stop releases the decoder. start must run first, because
 * every other method except stop uses the decoder it creates. Each frame's bitmap is recycled
 * right after its pixels are copied, so callers only ever hold int arrays.
 */
package tenor;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.IntBuffer;

/**
 * Reads a GIF file frame by frame (Glide's GIF decoder does the decoding). Each frame comes as
 * width*height ints in the pixel layout of an ARGB_8888 bitmap, the form
 * Bitmap.copyPixelsFromBuffer takes back.
 */
public class GifFileDecoder {

    private final File file;
    private StandardGifDecoder decoder;
    // Frames handed out so far; the decoder itself starts over after the last frame.
    private int framesRead;

    public GifFileDecoder(File file) {
        this.file = file;
    }

    /**
     * Reads and parses the file; throws when it is not a readable GIF.
     */
    public void start() throws Exception {
        // The whole file is read into one array sized from file.length().
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                // If the stream ends early, the rest of data stays zero and goes to the parser as
                // is.
                if (read < 0) break;
                offset += read;
            }
        } finally {
            in.close();
        }
        decoder = new StandardGifDecoder(new SimpleBitmapProvider());
        int status = decoder.read(data);
        // A file that parses but holds no frames is rejected as well.
        if (status != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            throw new Exception("Cannot decode gif " + file + " status " + status);
        }
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }

    /**
     * The delay in milliseconds of the frame the next readFrame returns, 0 after the last.
     */
    public int getDelay() {
        // For a 3-frame GIF, after two readFrame calls framesRead is 2 and frame 2's delay is
        // returned. After the third call, 0 is returned.
        return framesRead < decoder.getFrameCount() ? decoder.getDelay(framesRead) : 0;
    }

    /**
     * The index of the frame the last readFrame returned.
     */
    public int getFrameIndex() {
        return decoder.getCurrentFrameIndex();
    }

    /**
     * The next frame's pixels, or null after the last frame.
     */
    public int[] readFrame() {
        // framesRead decides where the sequence ends, so each frame is returned once.
        if (framesRead >= decoder.getFrameCount()) return null;
        // advance moves the decoder on before getNextFrame renders that frame.
        decoder.advance();
        Bitmap frame = decoder.getNextFrame();
        if (frame == null) return null;
        framesRead++;
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.copyPixelsToBuffer(IntBuffer.wrap(pixels));
        // Safe to recycle because the pixels were already copied; the bitmap never leaves this
        // method.
        frame.recycle();
        return pixels;
    }

    public void stop() {
        if (decoder != null) {
            decoder.clear();
        }
    }

    /**
     * New bitmaps and arrays for every request; released bitmaps are recycled.
     */
    private static class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
            bitmap.recycle();
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
