package tenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import fenlario.com.stickers.StickerPack2;
import fenlario.com.stickers.TestSupport;
import fenlario.com.stickers.TextActivity;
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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An animated GIF: a blue square moving over white, or one plain colour when square is false.
     */
    private File gif(String name, int frames, boolean square) throws Exception {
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
        GifFileDecoder decoder = new GifFileDecoder(gif);
        decoder.start();
        int n = 0;
        while (decoder.readFrame() != null) n++;
        decoder.stop();
        return n;
    }

    private static Intent openedGif(TenorGifActivity activity) {
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateGifStickerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static GifDialog showDialog(TenorGifActivity activity, File gif) {
        activity.showGifDialog(gif);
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
        assertEquals(Color.WHITE, original.getPixel(2, 2));
        assertEquals(0, Color.alpha(removed.getPixel(2, 2)));
        assertEquals(Color.BLUE, removed.getPixel(30, 30));

        dialog.findViewById(R.id.option1).performClick();
        assertEquals(gif.getPath(), openedGif(activity).getStringExtra("gif"));

        dialog = showDialog(activity, gif);
        dialog.findViewById(R.id.option2).performClick();
        File cut = new File(openedGif(activity).getStringExtra("gif"));
        assertEquals("moving.gifrmbg.gif", cut.getName());
        assertEquals(29, frameCount(cut));
        GifFileDecoder decoder = new GifFileDecoder(cut);
        decoder.start();
        assertEquals(0, Color.alpha(decoder.readFrame()[0]));
        decoder.stop();

        // the same GIF again reuses the cut-out GIF
        cut.setLastModified(1000);
        showDialog(activity, gif).findViewById(R.id.option2).performClick();
        assertEquals(cut.getPath(), openedGif(activity).getStringExtra("gif"));
        assertEquals(1000, cut.lastModified());

        // a GIF whose removal leaves nearly nothing goes straight on with the original
        File plain = gif("plain.gif", 3, false);
        activity.showGifDialog(plain);
        assertEquals(plain.getPath(), openedGif(activity).getStringExtra("gif"));
    }
}
