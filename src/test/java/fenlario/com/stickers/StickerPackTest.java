/*
 * Checks how StickerPack loads a pack directory under the app's files dir: which files count as
 * stickers and in what order, the 30-sticker cap with rollover to a numbered pack, export to a zip
 * that unzips to the same sticker files, and removal by index. Each test writes real lossless WebP
 * images through the sticker helper and then reads the pack back through create.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class StickerPackTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a 512x512 lossless WebP of one colour, with a single black pixel at (1,1), into dir
     * under name and returns the file. Any file already there is overwritten.
     */
    static File sticker(File dir, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setPixel(1, 1, Color.BLACK);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
        return file;
    }

    @Test
    public void loadsValidStickersInNameOrderWithTrayIcon() throws Exception {
        File dir = new File(context.getFilesDir(), "p");
        dir.mkdirs();
        // The stickers are written b before a, so the expected order a, b comes from sorting by
        // name and not from creation order.
        sticker(dir, "b.webp", Color.RED);
        sticker(dir, "a.webp", Color.BLUE);
        // An empty file with the .webp ending; the test expects it to be left out of the count.
        new FileOutputStream(new File(dir, "tiny.webp")).close();
        // A real image without the .webp ending, also expected to be skipped, which leaves a count
        // of 2.
        sticker(dir, "c.png", Color.GREEN);

        StickerPack pack = StickerPack.create(context, "p");

        assertEquals(2, pack.getStickerCount());
        assertEquals("a.webp", pack.getSticker(0).fileName);
        assertEquals("b.webp", pack.getSticker(1).fileName);
        assertFalse(pack.hasAnimatedSticker());
        // create is expected to have written tray.png beside the stickers, scaled to 96 pixels
        // wide.
        Bitmap tray = BitmapFactory.decodeFile(new File(dir, "tray.png").getPath());
        assertEquals(96, tray.getWidth());
    }

    @Test
    public void keepsThirtyAndRollsOverToTheNextPack() throws Exception {
        File dir = new File(context.getFilesDir(), "full");
        dir.mkdirs();
        // Names run from 00.webp to 30.webp, which is 31 files and one more than create keeps. The
        // red level i*8 stays within 0..240.
        for (int i = 0; i < 31; i++) {
            sticker(dir, String.format("%02d.webp", i), Color.rgb(i * 8, 0, 0));
        }
        assertEquals(30, StickerPack.create(context, "full").getStickerCount());

        // The pack named full is at its cap, so the next free identifier is the name with 2
        // appended, and its directory is made on disk.
        StickerPack available = StickerPack.getOrCreateAvailable(context, "full");

        assertEquals("full2", available.identifier);
        assertTrue(new File(context.getFilesDir(), "full2").isDirectory());
    }

    @Test
    public void exportedZipRestoresThePack() throws Exception {
        // The pack is created before its directory holds any sticker; getDirectory is then used as
        // the place to write one.
        StickerPack pack = StickerPack.create(context, "zip");
        sticker(pack.getDirectory(context), "a.webp", Color.RED);
        File zip = new File(context.getCacheDir(), "zip.stickerpack");

        pack.exportTo(context, zip);
        File restored = new File(context.getFilesDir(), "restored");
        FileUtils.unzip(new FileInputStream(zip), restored);

        // The restored folder must hold exactly the one sticker, so the archive carries nothing
        // besides the sticker file.
        assertEquals(Arrays.asList("a.webp"), Arrays.asList(restored.list()));
        assertEquals(new File(pack.getDirectory(context), "a.webp").length(), new File(restored, "a.webp").length());
    }

    @Test
    public void removeStickerDeletesTheFileAndReloads() throws Exception {
        // This first create only supplies the directory. The stickers are written afterwards, and
        // a second create loads both.
        File dir = StickerPack.create(context, "rm").getDirectory(context);
        sticker(dir, "a.webp", Color.RED);
        sticker(dir, "b.webp", Color.BLUE);
        StickerPack pack = StickerPack.create(context, "rm");

        // Index 0 is a.webp after name sorting. The call is expected to delete its file and
        // refresh this same pack object, which leaves b.webp at index 0.
        pack.removeSticker(context, 0);

        assertFalse(new File(dir, "a.webp").exists());
        assertEquals(1, pack.getStickerCount());
        assertEquals("b.webp", pack.getSticker(0).fileName);
    }
}
