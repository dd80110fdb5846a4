/*
 * Drives the GIF path end to end. In TenorGifActivity, GifDialog offers either the original GIF or
 * a copy with the background cut away. CreateGifStickerActivity then takes text from TextActivity
 * and saves the result as an animated 512x512 WebP into a new pack, which the pack screen and
 * content provider report as animated. Test GIFs are built with AnimatedGifEncoder and read back
 * with GifFileDecoder, and saved WebPs are split into frames by webpFrames.
 */
package tenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fenlario.com.stickers.NamePreferences;
import fenlario.com.stickers.R;
import fenlario.com.stickers.StickerGridAdapter;
import fenlario.com.stickers.StickerPack;
import fenlario.com.stickers.TestSupport;
import fenlario.com.stickers.TextActivity;
import fenlario.com.stickers.TextStyle;
import fenlario.com.stickers.ViewPackActivity;
import tenor.gif.GifDialog;
import tenor.gif.TenorGifActivity;
import util.FileUtils;

/**
 * From a GIF to an animated sticker: the GIF dialog's two choices, then the sticker screen's text
 * and save into a pack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GifStickerTest {

    /**
     * Holds every generated GIF; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An animated GIF: a blue square moving over white, or one plain colour when square is false.
     */
    private File gif(String name, int frames, boolean square) throws Exception {
        // Each frame is 80x64 pixels. The 32x32 blue square starts at (16,16) and moves one pixel
        // right per frame, wrapping after 8, so frame 9 matches frame 1. With square false the
        // loop never runs and every frame is plain white.
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            for (int i = 0; i < frames; i++) {
                Bitmap frame = Bitmap.createBitmap(80, 64, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.WHITE);
                for (int y = 16; y < 48 && square; y++) {
                    for (int x = 16 + i % 8; x < 48 + i % 8; x++) frame.setPixel(x, y, Color.BLUE);
                }
                encoder.addFrame(frame);
            }
            encoder.finish();
        }
        return file;
    }

    private static int frameCount(File gif) throws Exception {
        // Counts frames by reading until readFrame returns null.
        GifFileDecoder decoder = new GifFileDecoder(gif);
        decoder.start();
        int n = 0;
        while (decoder.readFrame() != null) n++;
        decoder.stop();
        return n;
    }

    private static Intent openedGif(TenorGifActivity activity) {
        // The dialog's choice starts the sticker screen asynchronously. The intent is taken off
        // the queue, so the next call sees a fresh one.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateGifStickerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static GifDialog showDialog(TenorGifActivity activity, File gif) {
        activity.showGifDialog(gif);
        // Waits for the buttons row to show, since the test reads both previews right after.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof GifDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttons).isShown());
        return (GifDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void gifDialogOffersOriginalAndBackgroundRemoved() throws Exception {
        TenorGifActivity activity = Robolectric.buildActivity(TenorGifActivity.class).setup().get();
        File gif = gif("moving.gif", 35, true);

        GifDialog dialog = showDialog(activity, gif);
        Bitmap original = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.option1)).getDrawable()).getBitmap();
        Bitmap removed = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.option2)).getDrawable()).getBitmap();
        // (2,2) lies outside the square in every frame, so it is background: white in the original
        // and transparent after removal. (30,30) lies inside the square in every frame, since the
        // square spans 16..48 shifted by at most 7.
        assertEquals(Color.WHITE, original.getPixel(2, 2));
        assertEquals(0, Color.alpha(removed.getPixel(2, 2)));
        assertEquals(Color.BLUE, removed.getPixel(30, 30));

        dialog.findViewById(R.id.option1).performClick();
        assertEquals(gif.getPath(), openedGif(activity).getStringExtra("gif"));

        dialog = showDialog(activity, gif);
        // The cut copy is named after the GIF with rmbg.gif appended, and 29 of the 35 frames are
        // expected to remain.
        dialog.findViewById(R.id.option2).performClick();
        File cut = new File(openedGif(activity).getStringExtra("gif"));
        assertEquals("moving.gifrmbg.gif", cut.getName());
        assertEquals(29, frameCount(cut));
        GifFileDecoder decoder = new GifFileDecoder(cut);
        decoder.start();
        // Pixel 0 of the first frame is a background corner, so it must be fully transparent.
        assertEquals(0, Color.alpha(decoder.readFrame()[0]));
        decoder.stop();

        // the same GIF again reuses the cut-out GIF
        cut.setLastModified(1000);
        showDialog(activity, gif).findViewById(R.id.option2).performClick();
        assertEquals(cut.getPath(), openedGif(activity).getStringExtra("gif"));
        assertEquals(1000, cut.lastModified());

        // a GIF whose removal leaves nearly nothing goes straight on with the original
        File plain = gif("plain.gif", 3, false);
        // There is no dialog wait here, because the original opens without a choice being shown.
        activity.showGifDialog(plain);
        assertEquals(plain.getPath(), openedGif(activity).getStringExtra("gif"));
    }

    /**
     * The frames of an animated WebP, each ANMF frame's chunks wrapped as a still WebP.
     */
    private static List<Bitmap> webpFrames(byte[] webp) throws Exception {
        // A WebP file starts with RIFF, a 4-byte size and WEBP, followed here by the VP8X chunk
        // that extended and animated files carry.
        assertEquals("RIFFWEBPVP8X", new String(webp, 0, 4) + new String(webp, 8, 8));
        List<Bitmap> frames = new ArrayList<>();
        // Walks the chunks after the 12-byte RIFF header. Each chunk is a 4-byte id and a
        // little-endian size; only the low three size bytes are read here.
        for (int offset = 12; offset + 8 <= webp.length; ) {
            String id = new String(webp, offset, 4);
            int size = (webp[offset + 4] & 0xff) | (webp[offset + 5] & 0xff) << 8 | (webp[offset + 6] & 0xff) << 16;
            if (id.equals("ANMF")) {
                ByteArrayOutputStream still = new ByteArrayOutputStream();
                still.write(webp, 0, 30); // RIFF, WEBP, VP8X with its canvas size
                // Skips the ANMF chunk header (8 bytes) and its 16-byte frame header of position,
                // size, duration and flags, then copies the frame's own image chunks.
                still.write(webp, offset + 24, size - 16);
                byte[] bytes = still.toByteArray();
                bytes[20] &= ~0x02; // not animated
                // The RIFF size counts everything after the first 8 bytes and is written
                // little-endian.
                int riff = bytes.length - 8;
                bytes[4] = (byte) riff;
                bytes[5] = (byte) (riff >> 8);
                bytes[6] = (byte) (riff >> 16);
                bytes[7] = (byte) (riff >> 24);
                frames.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
            // Chunks are padded to an even length, so an odd size such as 9 advances the offset by
            // 8 + 9 + 1 = 18.
            offset += 8 + size + (size & 1);
        }
        return frames;
    }

    @Test
    public void gifStickerWithTextIsSavedAsAnimatedWebpIntoANewPack() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CreateGifStickerActivity.class)
                .putExtra("gif", gif("sticker.gif", 4, true).getPath());
        CreateGifStickerActivity activity = Robolectric.buildActivity(CreateGifStickerActivity.class, start).setup().get();
        // The GIF is loaded in the background, and a drawable in the view marks it ready.
        TestSupport.idleUntil(() -> ((ImageView) activity.findViewById(R.id.image_gif)).getDrawable() != null);

        activity.findViewById(R.id.text).performClick();
        ShadowActivity.IntentForResult forText = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(39562, forText.requestCode);
        shadowOf(activity).clearNextStartedActivities();
        // TextActivity is run by hand with the intent the sticker screen started, and its result
        // is delivered back under that same intent.
        TextActivity text = Robolectric.buildActivity(TextActivity.class, forText.intent).setup().get();
        ((EditText) text.findViewById(R.id.text_input)).setText("HELLO");
        text.findViewById(R.id.text_done).performClick();
        shadowOf(activity).receiveResult(forText.intent, Activity.RESULT_OK, shadowOf(text).getResultIntent());
        TextView overlay = activity.findViewById(R.id.textGif);
        assertEquals("HELLO", overlay.getText().toString());
        // The overlay is expected in red, the colour hasRed then looks for in every saved frame.
        assertEquals(Color.RED, overlay.getCurrentTextColor());
        // Saving draws the overlay into the frames, so it must be laid out first.
        TestSupport.idleUntil(() -> overlay.getWidth() > 0);

        // no pack id: the pack name is asked first; the typed name is shown, the id stays random
        activity.findViewById(R.id.save).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching its views, not by id.
        EditText name = editText(nameDialog.getWindow().getDecorView());
        // The field comes prefilled with a name starting with a, which the test replaces.
        assertTrue(name.getText().toString().startsWith("a"));
        name.setText("My GIFs");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), view.getComponent().getClassName());
        String id = view.getStringExtra("id");
        assertNotEquals("My GIFs", id);
        // The typed name is kept in NamePreferences under the generated id.
        assertEquals("My GIFs", new NamePreferences(activity).getPackName(id));

        File[] files = StickerPack.create(activity, id).getDirectory(activity).listFiles((d, n) -> n.endsWith(".webp"));
        assertEquals(1, files.length);
        assertTrue(FileUtils.isAnimatedWebp(files[0]));
        List<Bitmap> frames = webpFrames(Files.readAllBytes(files[0].toPath()));
        // Each GIF frame gives one WebP frame, so 4 in gives 4 out. Each is scaled to the 512x512
        // sticker size with the text drawn in.
        assertEquals(4, frames.size());
        for (Bitmap frame : frames) {
            assertEquals(512, frame.getWidth());
            assertEquals(512, frame.getHeight());
            assertTrue(hasRed(frame)); // the text
        }

        ViewPackActivity pack = Robolectric.buildActivity(ViewPackActivity.class, view).setup().get();
        RecyclerView grid = pack.findViewById(R.id.recyclerView);
        StickerGridAdapter cells = (StickerGridAdapter) grid.getAdapter();
        // The grid's pack is loaded in the background.
        TestSupport.idleUntil(() -> cells.getStickerPack() != null);
        assertEquals(1, cells.getStickerPack().getStickerCount());
        TestSupport.screenshot(pack, "gif_sticker_pack");
        assertEquals("animated", ((TextView) pack.findViewById(R.id.type)).getText().toString());
        // The app's own sticker content provider must flag the pack as animated in its metadata
        // row for this id.
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse(
                "content://fenlario.com.stickers.stickercontentprovider/metadata/" + id), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("animated_sticker_pack")));
        }
    }

    @Test
    public void textOutlineTakesTheStyleStrokeWidth() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CreateGifStickerActivity.class)
                .putExtra("gif", gif("outline.gif", 2, true).getPath());
        CreateGifStickerActivity activity = Robolectric.buildActivity(CreateGifStickerActivity.class, start).setup().get();
        TextView overlay = activity.findViewById(R.id.textGif);
        TextStyle style = new TextStyle();
        style.setText("HI");
        style.setTextColor(Color.WHITE);
        style.setStrokeWidth(8);
        // White text with an 8-pixel stroke, so a near-black pixel in the drawn overlay is taken
        // as the outline.
        activity.addText(style);
        TestSupport.idleUntil(() -> overlay.getWidth() > 0);
        assertTrue(hasDark(overlay));
    }

    private static boolean hasDark(View view) {
        // Draws the view into a bitmap of its laid-out size, then scans every pixel for one that
        // is mostly opaque and near black.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                int c = drawn.getPixel(x, y);
                if (Color.alpha(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) return true;
            }
        }
        return false;
    }

    private static EditText editText(View view) {
        // Searches depth-first and returns the first EditText met, or null when the tree holds
        // none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static boolean hasRed(Bitmap frame) {
        // Steps of 2 in both directions check a quarter of the pixels, enough for text strokes
        // wider than one pixel.
        for (int y = 0; y < frame.getHeight(); y += 2) {
            for (int x = 0; x < frame.getWidth(); x += 2) {
                int c = frame.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) return true;
            }
        }
        return false;
    }
}
