/*
 * When the pack screen is granted the storage permission, the newest images in the phone's public
 * folders become sticker packs. The test fills the shadow external storage with images of known
 * ages and pre-fills one pack. It answers the permission request the activity makes on start, and
 * then checks each pack's sticker count and the format of the stickers it wrote.
 */
package fenlario.com.stickers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.StickerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The newest images of the phone become packs once the pack screen has the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class LocalPacksTest {

    /**
     * Packs are directories under this application's files dir, which count() reads through
     * StickerPack.create.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A striped 300x200 PNG, `age` minutes old. */
    private static void image(File file, int age) throws Exception {
        // The stripe colours depend on the stripe index and on age % 256, so images of different
        // ages have different content. The modification time is set age minutes in the past: age 2
        // gives now minus 120000 ms, which fixes which images count as newest.
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        for (int i = 0; i < 30; i++) {
            p.setColor(Color.rgb(i * 8, 200 - i * 5, age % 256));
            new Canvas(b).drawRect(i * 10, 0, i * 10 + 5, 200, p);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(System.currentTimeMillis() - age * 60000L);
    }

    private int count(String pack) {
        return StickerPack.create(app, pack).getStickerCount();
    }

    @Test
    public void grantedPermissionTurnsNewestImagesIntoPacks() throws Exception {
        // Pictures gets 3 images and Downloads gets 31, all of them PNG data. The sticker folder
        // gets one WebP sticker and one PNG.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File whatsApp = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Stickers");
        for (int i = 0; i < 3; i++) image(new File(pictures, "p" + i + ".png"), i);
        for (int i = 0; i < 31; i++) image(new File(downloads, "d" + i + ".jpg"), i);
        StickerMenuTest.sticker(new File(whatsApp, "w.webp"), Color.RED);
        image(new File(whatsApp, "w.png"), 0);
        // the Pictures pack already holds 29 stickers, so it fills up and rolls over to Pictures2
        for (int i = 10; i < 39; i++) StickerMenuTest.sticker(new File(app.getFilesDir(), "Pictures/x" + i + ".webp"), Color.RED);

        // Starting the pack screen must by itself request the storage permissions with request
        // code 846, the same list StickerActivity.permissions() returns.
        ViewPackActivity act = Robolectric.buildActivity(ViewPackActivity.class,
                new Intent(app, ViewPackActivity.class).putExtra("id", "p1")).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(846, asked.requestCode);
        assertArrayEquals(StickerActivity.permissions(), asked.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        act.onRequestPermissionsResult(846, asked.requestedPermissions, granted);
        // The Favorite pack reaching one sticker is the signal that the background run has
        // finished.
        TestSupport.idleUntil(() -> count("Favorite") == 1);

        // Pictures had 29 stickers and 3 new images to add. It takes 1 and is full at 30, and the
        // other 2 go to Pictures2. Downloads stops at 30 of its 31 images and does not spill over,
        // since the second grant below must not create Downloads2 either. The spilled sticker
        // 2.webp must be a 512x512 WebP.
        assertEquals(30, count("Pictures"));
        assertEquals(2, count("Pictures2"));
        assertEquals(30, count("Downloads"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getFilesDir(), "Pictures2/2.webp").getPath(), bounds);
        assertEquals("image/webp", bounds.outMimeType);
        assertEquals(512, bounds.outWidth);
        assertEquals(512, bounds.outHeight);

        // a second grant makes nothing new (no Downloads2)
        act.onRequestPermissionsResult(846, asked.requestedPermissions, granted);
        // The two-second sleep gives a second run time to finish. A pack that was never made
        // counts 0, so Downloads2 must not exist.
        Thread.sleep(2000);
        assertEquals(0, count("Downloads2"));
    }
}
