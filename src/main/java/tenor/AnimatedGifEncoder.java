/*
 * Turns a sequence of bitmaps into GIF89a bytes on a stream the caller supplies. addFrame copies a
 * bitmap's pixels to writeFrame, which writes the logical screen once. For each frame, writeFrame
 * then builds a palette, maps every pixel to a table index, and writes the control block, image
 * descriptor, colour table and LZW data. The LZW fields and the block buffer are instance state,
 * reset at the start of each frame, so one encoder serves one stream at a time. setRepeat only
 * matters before the first frame, while delay is read again for every frame.
 */
package tenor;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes an animated GIF: start, addFrame for each frame, finish. Each frame gets its own palette
 * (median cut, up to 255 colours) plus a transparent entry for pixels under half alpha, and is
 * cleared before the next one, so cut-out frames stay transparent. The first frame's size is the
 * size of the animation.
 */
public class AnimatedGifEncoder {

    /**
     * Entry 0 of every written colour table is kept for transparency, so palette colours occupy
     * entries 1 to 255.
     */
    private static final int TRANSPARENT = 0;
    /**
     * 255 palette colours plus the transparent entry fill the 256-entry table exactly.
     */
    private static final int MAX_COLORS = 255;

    private OutputStream out;
    private boolean started;
    /**
     * Stays true from start until the first frame has written the logical screen descriptor.
     */
    private boolean firstFrame;
    // Frame delay in hundredths of a second.
    private int delay;
    // -1 writes no loop block (play once); 0 loops forever.
    private int repeat = -1;

    public void setFrameRate(float fps) {
        // An fps of 0 leaves delay unchanged. 10 fps gives a delay of 10, and 30 fps gives
        // Math.round(3.33) = 3 hundredths.
        if (fps != 0f) {
            delay = Math.round(100f / fps);
        }
    }

    public void setRepeat(int iterations) {
        // Negative values are ignored, so once repeat is set it never goes back to -1.
        if (iterations >= 0) {
            repeat = iterations;
        }
    }

    public boolean start(OutputStream os) {
        // The stream is kept as given; closing it stays with the caller.
        out = os;
        try {
            // Only the signature is written here. The logical screen waits for the first frame,
            // because its size comes from that frame.
            writeString("GIF89a");
        } catch (IOException e) {
            return false;
        }
        started = true;
        firstFrame = true;
        return true;
    }

    public boolean addFrame(Bitmap bitmap) {
        // Frames sent before start or after finish are rejected with false.
        if (bitmap == null || !started) return false;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied ARGB ints row by row, which is the form opaque() and
        // cell() read.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            writeFrame(pixels, width, height);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the trailer; the stream stays open.
     */
    public boolean finish() {
        if (!started) return false;
        // Cleared before writing, so a second finish returns false and writes no second trailer.
        started = false;
        try {
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeFrame(int[] pixels, int width, int height) throws IOException {
        if (firstFrame) {
            // Logical screen: no global colour table, 8 bit colour resolution.
            writeShort(width);
            writeShort(height);
            out.write(0x70);
            // Then background colour index 0 and pixel aspect byte 0.
            out.write(0);
            out.write(0);
            // Written only when setRepeat received 0 or more before the first frame.
            if (repeat >= 0) {
                writeNetscapeLoop();
            }
            firstFrame = false;
        }

        // The palette has at most 255 colours. It is empty when no pixel is at least half opaque.
        int[] palette = buildPalette(pixels);
        byte[] indices = mapPixels(pixels, palette);

        // Graphic control: restore to background after the frame, transparent index in use.
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        out.write((2 << 2) | 1);
        writeShort(delay);
        // The transparent colour index, then the block terminator.
        out.write(TRANSPARENT);
        out.write(0);

        // Image descriptor with a local colour table of 256 entries.
        out.write(0x2c);
        // Every frame is placed at the top-left corner with its own width and height.
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0x80 | 7);
        // Entry 0 and every entry past the palette are left as zero bytes.
        byte[] table = new byte[256 * 3];
        for (int i = 0; i < palette.length; i++) {
            // Palette index i goes to table entry i + 1, matching the +1 in mapPixels. Palette
            // colour 0 with value 0xFF8000 writes the bytes FF, 80, 00 at offsets 3 to 5.
            table[(i + 1) * 3] = (byte) (palette[i] >> 16);
            table[(i + 1) * 3 + 1] = (byte) (palette[i] >> 8);
            table[(i + 1) * 3 + 2] = (byte) palette[i];
        }
        out.write(table);

        writeLzw(indices);
    }

    private void writeNetscapeLoop() throws IOException {
        // Application extension with an 11-byte identifier, then a 3-byte sub-block that holds
        // sub-block id 1 and the 16 bit loop count.
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private static boolean opaque(int argb) {
        // Alpha of 128 or more counts as opaque: 0x80FFFFFF is kept, while 0x7FFFFFFF becomes
        // transparent.
        return (argb >>> 24) >= 128;
    }

    /**
     * The colour as 5 bits per channel.
     */
    private static int cell(int argb) {
        // Keeps the top 5 bits of red, green and blue in bits 14-10, 9-5 and 4-0. For 0xFFFF8000,
        // red gives 31, green 0x80 gives 16 and blue gives 0, so the cell is 0x7E00.
        return ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x3e0) | ((argb >> 3) & 0x1f);
    }

    private static int channel(int cell, int ch) {
        // ch 0 is red, 1 is green and 2 is blue. For cell 0x7E00, channel 0 is 31 and channel 1 is
        // 16.
        return (cell >> (10 - 5 * ch)) & 0x1f;
    }

    /**
     * Median cut over the opaque pixels' colours, counted in 5 bit per channel cells; each
     * palette colour is the mean of the pixels in its box.
     */
    private int[] buildPalette(int[] pixels) {
        // One slot for each of the 32768 possible cells. sums keeps the exact 8 bit channel
        // totals, so each palette colour is a true mean rather than a cell centre.
        int[] counts = new int[32768];
        long[] sums = new long[32768 * 3];
        for (int p : pixels) {
            if (!opaque(p)) continue;
            int c = cell(p);
            counts[c]++;
            sums[c * 3] += (p >> 16) & 0xff;
            sums[c * 3 + 1] += (p >> 8) & 0xff;
            sums[c * 3 + 2] += p & 0xff;
        }
        int n = 0;
        for (int count : counts) {
            if (count > 0) n++;
        }
        // Occupied cells in ascending order. As boxes are split, this array is reordered in place,
        // and each box is a [start, end) range into it.
        int[] cells = new int[n];
        n = 0;
        for (int c = 0; c < counts.length; c++) {
            if (counts[c] > 0) cells[n++] = c;
        }

        List<int[]> boxes = new ArrayList<>();
        // With no opaque pixel there is no box, so the loop finds nothing to split and the palette
        // is empty.
        if (n > 0) boxes.add(new int[]{0, n});
        // Each pass turns one box into two, so at most 255 boxes, and so at most 255 colours, come
        // out.
        while (boxes.size() < MAX_COLORS) {
            // Split the box with the widest channel range.
            int best = -1, bestRange = 0, bestChannel = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                if (box[1] - box[0] < 2) continue;
                for (int ch = 0; ch < 3; ch++) {
                    int min = 31, max = 0;
                    for (int i = box[0]; i < box[1]; i++) {
                        int v = channel(cells[i], ch);
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    // The comparison is strictly greater, so on a tie the first box and channel
                    // found win.
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = b;
                        bestChannel = ch;
                    }
                }
            }
            // Only happens when every box holds a single cell, that is, when there are fewer than
            // 255 distinct cells.
            if (best < 0) break;
            int[] box = boxes.get(best);
            int[] keys = new int[box[1] - box[0]];
            long total = 0;
            for (int i = box[0]; i < box[1]; i++) {
                // The chosen channel sits above the 15 cell bits, so sorting the keys orders the
                // box by that channel and then by cell. Masking with 0x7fff recovers the cell.
                keys[i - box[0]] = (channel(cells[i], bestChannel) << 15) | cells[i];
                total += counts[cells[i]];
            }
            Arrays.sort(keys);
            for (int i = 0; i < keys.length; i++) {
                cells[box[0] + i] = keys[i] & 0x7fff;
            }
            // Split where half of the box's pixels are on each side, leaving both sides a cell.
            long seen = 0;
            // Take a box of three cells with counts 5, 1 and 4, a total of 10. After the first
            // cell seen is 5, and 5*2 >= 10, so split is start+1. The loop stops before the last
            // cell, so the right side is never empty.
            int split = box[0] + 1;
            for (int i = box[0]; i < box[1] - 1; i++) {
                seen += counts[cells[i]];
                split = i + 1;
                if (seen * 2 >= total) break;
            }
            // The left half replaces the old box in place, and the right half goes to the end of
            // the list.
            boxes.set(best, new int[]{box[0], split});
            boxes.add(new int[]{split, box[1]});
        }

        int[] palette = new int[boxes.size()];
        for (int b = 0; b < boxes.size(); b++) {
            int[] box = boxes.get(b);
            long r = 0, g = 0, bl = 0, count = 0;
            for (int i = box[0]; i < box[1]; i++) {
                int c = cells[i];
                r += sums[c * 3];
                g += sums[c * 3 + 1];
                bl += sums[c * 3 + 2];
                count += counts[c];
            }
            // count is never 0, because every box holds at least one occupied cell. Two cells with
            // count 2 each and red sums 400 and 40 give red 440 / 4 = 110.
            palette[b] = (int) (((r / count) << 16) | ((g / count) << 8) | (bl / count));
        }
        return palette;
    }

    /**
     * Each pixel's index in the written colour table: the transparent entry, or one past the
     * nearest palette colour.
     */
    private byte[] mapPixels(int[] pixels, int[] palette) {
        // A lookup per cell: the first pixel of a cell searches the palette, and later pixels of
        // that cell reuse the answer. -1 means not searched yet.
        int[] nearest = new int[32768];
        Arrays.fill(nearest, -1);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            if (!opaque(p)) {
                indices[i] = TRANSPARENT;
                continue;
            }
            int c = cell(p);
            if (nearest[c] < 0) {
                // The cell's centre is compared, not the pixel's exact colour: channel value 31
                // gives 31<<3|4 = 252.
                int r = (channel(c, 0) << 3) | 4, g = (channel(c, 1) << 3) | 4, b = (channel(c, 2) << 3) | 4;
                // An opaque pixel means buildPalette saw at least one cell, so the palette is
                // never empty here. On equal distances the lower index wins.
                int best = 0, bestDistance = Integer.MAX_VALUE;
                for (int k = 0; k < palette.length; k++) {
                    int dr = r - ((palette[k] >> 16) & 0xff);
                    int dg = g - ((palette[k] >> 8) & 0xff);
                    int db = b - (palette[k] & 0xff);
                    int distance = dr * dr + dg * dg + db * db;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = k;
                    }
                }
                // Stored as best + 1 because entry 0 is transparent. best is at most 254, so the
                // value fits in a byte.
                nearest[c] = best + 1;
            }
            indices[i] = (byte) nearest[c];
        }
        return indices;
    }

    // LZW state of the frame being written.
    private static final int HASH_SIZE = 8191;
    /**
     * GIF codes have at most 12 bits, so 4096 is one past the largest code.
     */
    private static final int MAX_CODES = 4096;
    private final int[] hashKeys = new int[HASH_SIZE];
    private final int[] hashCodes = new int[HASH_SIZE];
    /**
     * bits is the current code width, maxCode the largest code that width can hold, and freeCode
     * the next code to assign.
     */
    private int bits, maxCode, freeCode;
    /**
     * Set when the table is reset in the middle of a frame, so writeCode drops back to 9 bits
     * right after sending the clear code.
     */
    private boolean clearPending;
    private int bitBuffer, bitCount;
    /**
     * A GIF data sub-block holds at most 255 bytes and is preceded by a length byte.
     */
    private final byte[] block = new byte[255];
    private int blockLength;

    /**
     * GIF LZW with 8 bit pixels: codes start at 9 bits, grow to 12, and the table starts over
     * with a clear code once it is full.
     */
    private void writeLzw(byte[] indices) throws IOException {
        int clearCode = 256, endCode = 257;
        // Minimum code size 8, so codes 0-255 are literal indices, 256 is clear and 257 is end.
        out.write(8);
        bitBuffer = 0;
        bitCount = 0;
        blockLength = 0;
        Arrays.fill(hashKeys, -1);
        bits = 9;
        maxCode = (1 << bits) - 1;
        freeCode = clearCode + 2;
        clearPending = false;
        writeCode(clearCode);

        // The first index starts the first run; masking with 0xff reads the byte as 0 to 255.
        int prefix = indices.length > 0 ? indices[0] & 0xff : 0;
        for (int i = 1; i < indices.length; i++) {
            int c = indices[i] & 0xff;
            // The key for "run so far followed by c": prefix 300 and c 5 give 300<<8|5 = 76805.
            int key = (prefix << 8) | c;
            int h = key % HASH_SIZE;
            // Linear probing steps to the next slot until it finds the key or an empty (-1) slot.
            while (hashKeys[h] != -1 && hashKeys[h] != key) {
                h = (h + 1) % HASH_SIZE;
            }
            // Found: the longer run already has a code, so the run is extended and reading goes
            // on.
            if (hashKeys[h] == key) {
                prefix = hashCodes[h];
                continue;
            }
            // Not found: the current run's code is sent, and c starts a new run.
            writeCode(prefix);
            prefix = c;
            // The new run gets the next code while codes remain. Once 4096 is reached, the
            // dictionary is emptied and a clear code tells the reader to start over.
            if (freeCode < MAX_CODES) {
                hashKeys[h] = key;
                hashCodes[h] = freeCode++;
            } else {
                Arrays.fill(hashKeys, -1);
                freeCode = clearCode + 2;
                clearPending = true;
                writeCode(clearCode);
            }
        }
        // Sends the last run, then the end code.
        writeCode(prefix);
        writeCode(endCode);
        // Fewer than 8 bits are left over, and they are padded with zeros into one last byte.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
        }
        flushBlock();
        // A zero-length sub-block ends the image data.
        out.write(0);
    }

    private void writeCode(int code) throws IOException {
        // Codes are packed least significant bit first: the first 9 bit code fills byte one and 1
        // bit of byte two.
        bitBuffer |= code << bitCount;
        bitCount += bits;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        // The reader widens its codes one code later than the table grows, as here.
        if (freeCode > maxCode || clearPending) {
            if (clearPending) {
                bits = 9;
                clearPending = false;
            } else {
                bits++;
            }
            // At 12 bits maxCode becomes 4096, which freeCode never exceeds, so the width stops
            // growing.
            maxCode = bits == 12 ? MAX_CODES : (1 << bits) - 1;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        // A full block of 255 bytes is written at once; flushBlock at the end writes any shorter
        // remainder.
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        // Low byte first, as GIF stores 16 bit values.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each character is written as its low byte, which is enough for the ASCII strings
            // passed here.
            out.write((byte) s.charAt(i));
        }
    }
}
