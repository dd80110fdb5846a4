/*
 * Reads the sticker pack content provider through the application's ContentResolver: the pack list
 * and one pack from "metadata", the sticker rows, file streams from "stickers_asset", the MIME
 * types, and the refused writes. Packs are plain folders of WebP files in the files dir, written
 * with StickerMenuTest.sticker. Display names come from NamePreferences.
 */
package fenlario.com.stickers;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The pack provider as WhatsApp reads it, through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * The provider authority; each query appends its path segment to it.
     */
    private static final String BASE = "content://fenlario.com.stickers.stickercontentprovider/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    private Cursor query(String path) {
        // Projection, selection and sort are all null, so the provider picks every column and row
        // for the path.
        return resolver.query(Uri.parse(BASE + path), null, null, null, null);
    }

    @Test
    public void servesPacksStickersAndFiles() throws Exception {
        // Folder p1 gets three stickers and p2 gets one.
        for (String s : new String[]{"p1/a.webp", "p1/b.webp", "p1/c.webp", "p2/a.webp"}) {
            StickerMenuTest.sticker(new File(files, s), Color.RED);
        }
        // Only p2 is given a display name, so the name column is checked on p2.
        new NamePreferences(RuntimeEnvironment.getApplication()).setPackName("p2", "Second");

        Cursor all = query("metadata");
        assertEquals(Arrays.asList("sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
                "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                "sticker_pack_publisher_email", "sticker_pack_publisher_website",
                "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
                "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"),
                Arrays.asList(all.getColumnNames()));
        // One row per folder: p1 and p2.
        assertEquals(2, all.getCount());

        Cursor one = query("metadata/p2");
        assertTrue(one.moveToFirst());
        assertEquals(1, one.getCount());
        // Indices follow the column list above: 1 is the pack name, 3 the tray icon and 10 the
        // image data version, which is 1 for a pack never changed.
        assertEquals("Second", one.getString(1));
        assertEquals("tray.png", one.getString(3));
        assertEquals(1, one.getInt(10));
        assertEquals(0, query("metadata/none").getCount());

        // a pack with fewer than three stickers is padded
        Cursor stickers = query("stickers/p2");
        // The single real sticker of p2 is padded to three rows, the padding rows being named
        // "test"; p1 already has three and stays at three.
        assertEquals(3, stickers.getCount());
        stickers.moveToFirst();
        assertEquals("a.webp", stickers.getString(0));
        stickers.moveToNext();
        assertEquals("test", stickers.getString(0));
        assertEquals(3, query("stickers/p1").getCount());

        try (InputStream in = resolver.openInputStream(Uri.parse(BASE + "stickers_asset/p1/b.webp"))) {
            // The served stream must match the file on disk byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(files, "p1/b.webp").toPath()), in.readAllBytes());
        }
        // This file sits in the parent of the files dir, outside the folder the provider serves.
        Files.write(new File(files.getParentFile(), "secret.txt").toPath(), new byte[]{1});
        try {
            // The ".." segments climb out of p1 and the files dir; the provider must refuse with
            // FileNotFoundException instead of opening the file.
            resolver.openInputStream(Uri.parse(BASE + "stickers_asset/p1/../../secret.txt"));
            fail("a path out of the files dir was served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void typesAndRefusedWrites() {
        String v = "/vnd.fenlario.com.stickers.stickercontentprovider.";
        // The whole list is a dir type, a single pack an item type, and the sticker list a dir
        // type; all share the same vendor suffix.
        assertEquals("vnd.android.cursor.dir" + v + "metadata", resolver.getType(Uri.parse(BASE + "metadata")));
        assertEquals("vnd.android.cursor.item" + v + "metadata", resolver.getType(Uri.parse(BASE + "metadata/p1")));
        assertEquals("vnd.android.cursor.dir" + v + "stickers", resolver.getType(Uri.parse(BASE + "stickers/p1")));
        assertEquals("image/webp", resolver.getType(Uri.parse(BASE + "stickers_asset/p1/a.webp")));
        assertEquals("image/png", resolver.getType(Uri.parse(BASE + "stickers_asset/p1/tray.png")));

        Uri uri = Uri.parse(BASE + "metadata");
        // Each write must throw UnsupportedOperationException; one that returns reaches fail().
        for (Runnable write : new Runnable[]{() -> resolver.insert(uri, new ContentValues()),
                () -> resolver.update(uri, new ContentValues(), null, null),
                () -> resolver.delete(uri, null, null)}) {
            try {
                write.run();
                fail("a write was accepted");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
