package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.ocpsoft.prettytime.StickerActivity;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import com.github.gabrielbb.cutout.CutOutActivity;
import com.quasanix.android.webpandroid.encoder.WebPAnimEncoder;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import fenlario.com.stickers.backgrounds.BackgroundActivity;
import fenlario.com.stickers.decor.DecorActivity;
import fenlario.com.stickers.recent.RecentActivity;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import tenor.gif.TenorGifActivity;

/**
 * Making a static sticker: the create dialog and the editor with its tools, saving and editing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createDialogOpensTheEditorOrTheGifScreen() throws Exception {
        MainActivity main = TestSupport.startApp();
        main.findViewById(R.id.select).performClick();
        Intent edit = choose(R.id.static_sticker, EditActivity.class);
        assertFalse(edit.hasExtra("stickerPack"));
        main.findViewById(R.id.select).performClick();
        assertFalse(choose(R.id.animated_sticker, TenorGifActivity.class).hasExtra("id"));

        StickerPack2 still = pack("still", false);
        StickerPack2 moving = pack("moving", true);
        addCell(still).performClick();
        assertEquals("still", ((StickerPack2) choose(R.id.static_sticker, EditActivity.class)
                .getParcelableExtra("stickerPack")).identifier);
        addCell(still).performClick();
        assertFalse(choose(R.id.animated_sticker, TenorGifActivity.class).hasExtra("id"));
        addCell(moving).performClick();
        assertFalse(choose(R.id.static_sticker, EditActivity.class).hasExtra("stickerPack"));
        addCell(moving).performClick();
        assertEquals("moving", choose(R.id.animated_sticker, TenorGifActivity.class).getStringExtra("id"));
    }

    @Test
    public void addImageBringsAGalleryImageThroughCropAndCutOutAndARecentCutOutDirectly() throws Exception {
        EditActivity editor = editor(pack("p", false));
        PhotoEditorView canvas = editor.findViewById(R.id.photoEditorView);

        RecentActivity recent = picker(editor);
        recent.findViewById(R.id.select_image).performClick();
        Intent gallery = next(Intent.ACTION_GET_CONTENT);
        shadowOf(recent).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(folder.newFile("photo.png"), Color.BLUE))));
        TestSupport.idleUntil(recent::isFinishing);
        answer(editor, recent);
        CropImageActivity crop = open(CropImageActivity.class);
        button(crop, "Crop").performClick();
        answer(editor, crop);
        CutOutActivity cutOut = open(CutOutActivity.class);
        button(cutOut, "Done").performClick();
        answer(editor, cutOut);
        TestSupport.idleUntil(() -> canvas.getChildCount() == 4);
        assertEquals(Color.BLUE, centre((ImageView) canvas.getChildAt(3)));

        File cropped = new File(editor.getFilesDir(), "cropped");
        cropped.mkdirs();
        png(new File(cropped, "c.png"), Color.GREEN);
        recent = picker(editor);
        RecyclerView recents = recent.findViewById(R.id.cropped_list);
        TestSupport.idleUntil(() -> recents.getChildCount() == 1);
        recents.getChildAt(0).findViewById(R.id.image).performClick();
        answer(editor, recent);
        TestSupport.idleUntil(() -> canvas.getChildCount() == 5);
        assertEquals(Color.GREEN, centre((ImageView) canvas.getChildAt(4)));
    }

    private StickerPack2 pack(String id, boolean animated) throws Exception {
        StickerPack2 pack = StickerPack2.create(RuntimeEnvironment.getApplication(), id);
        File file = new File(pack.getDirectory(RuntimeEnvironment.getApplication()), "0.webp");
        if (animated) {
            WebPAnimEncoder encoder = new WebPAnimEncoder();
            encoder.addFrame(0, picture(Color.RED));
            encoder.addFrame(100, picture(Color.BLUE));
            encoder.assemble(RuntimeEnvironment.getApplication(), 200, Uri.fromFile(file));
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture(Color.RED).compress(Bitmap.CompressFormat.WEBP, 90, out);
            }
        }
        return StickerPack2.create(RuntimeEnvironment.getApplication(), id);
    }

    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return bitmap;
    }

    private static File png(File file, int color) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The "add" cell of the pack's screen. */
    private View addCell(StickerPack2 pack) {
        ViewPackActivity screen = Robolectric.buildActivity(ViewPackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPackActivity.class).putExtra("id", pack.identifier)).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> ((StickerGridAdapter) grid.getAdapter()).getStickerPack() != null && grid.getChildCount() > 1);
        return grid.getChildAt(pack.getStickerCount()).findViewById(R.id.add_sticker);
    }

    /** Taps the option of the create dialog; the screen it opens. */
    private Intent choose(int option, Class<?> screen) {
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return next(screen);
    }

    private EditActivity editor(StickerPack2 pack) {
        return Robolectric.buildActivity(EditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("stickerPack", pack)).setup().get();
    }

    /** Add Image: the picker, with the storage permission granted. */
    private RecentActivity picker(EditActivity editor) {
        tool(editor, 0);
        RecentActivity recent = open(RecentActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StickerActivity.permissions());
        recent.onRequestPermissionsResult(846, StickerActivity.permissions(), new int[]{PackageManager.PERMISSION_GRANTED});
        return recent;
    }

    private void tool(EditActivity editor, int row) {
        RecyclerView tools = editor.findViewById(R.id.rvConstraintTools);
        tools.findViewHolderForAdapterPosition(row).itemView.performClick();
        TestSupport.idleUntil(() -> true);
    }

    /** The next started activity of that class (or action); others started meanwhile are skipped. */
    private static Intent next(Object what) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (what instanceof Class ? intent.getComponent() != null && intent.getComponent().getClassName().equals(((Class<?>) what).getName())
                    : what.equals(intent.getAction())) {
                return intent;
            }
        }
        fail("not started: " + what);
        return null;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private static void answer(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idleUntil(() -> true);
    }

    private static Button button(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
