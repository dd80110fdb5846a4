/*
 * Covers making a static sticker from start to finish: the create dialog, each editor tool,
 * saving, and reopening a saved sticker. Every screen runs as a separate Robolectric activity. A
 * tool starts a screen through startActivity, next() or open() picks up the started intent and
 * builds that screen, the test drives the screen until it finishes, and answer() feeds its result
 * back to the editor. The assertions then read the editor's PhotoEditorView children or pixels.
 * The fixed screen qualifiers keep the layouts, and so the pixel coordinates used by pixel() and
 * touch(), the same on every run.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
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
import java.time.Duration;

import background.picker.BackgroundPickerFragment;
import com.github.gabrielbb.cutout.CutOutActivity;
import com.quasanix.android.webpandroid.encoder.WebPAnimEncoder;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import editor.FontAdapter;
import fenlario.com.stickers.backgrounds.BackgroundActivity;
import fenlario.com.stickers.decor.DecorActivity;
import fenlario.com.stickers.recent.RecentActivity;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import org.ocpsoft.prettytime.StickerActivity;
import tenor.gif.TenorGifActivity;

/**
 * Making a static sticker: the create dialog and the editor with its tools, saving and editing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {

    /**
     * The folder holds the images handed back as gallery results. JUnit creates a fresh one for
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The create dialog first opens from the main screen with no pack, and then from the add cell
     * of an existing pack. A pack travels with the request only when the chosen kind matches the
     * pack's own. Static on the still pack carries the pack, and animated on the moving pack
     * carries its id. A mismatched choice starts without either extra, as a new pack.
     */
    @Test
    public void createDialogOpensTheEditorOrTheGifScreen() throws Exception {
        MainActivity main = TestSupport.startApp();
        main.findViewById(R.id.select).performClick();
        Intent edit = choose(R.id.static_sticker, EditActivity.class);
        assertFalse(edit.hasExtra("stickerPack"));
        main.findViewById(R.id.select).performClick();
        assertFalse(choose(R.id.animated_sticker, TenorGifActivity.class).hasExtra("id"));

        StickerPack still = pack("still", false);
        StickerPack moving = pack("moving", true);
        addCell(still).performClick();
        assertEquals("still", ((StickerPack) choose(R.id.static_sticker, EditActivity.class)
                .getParcelableExtra("stickerPack")).identifier);
        addCell(still).performClick();
        assertFalse(choose(R.id.animated_sticker, TenorGifActivity.class).hasExtra("id"));
        addCell(moving).performClick();
        assertFalse(choose(R.id.static_sticker, EditActivity.class).hasExtra("stickerPack"));
        addCell(moving).performClick();
        assertEquals("moving", choose(R.id.animated_sticker, TenorGifActivity.class).getStringExtra("id"));
    }

    /**
     * The gallery route goes through the recent picker, a GET_CONTENT result, CropImageActivity
     * and CutOutActivity. Each screen is answered back to the editor in turn. The canvas starts
     * with three children, so the new image is child 3 and its centre is the blue of the picked
     * PNG.
     */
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

        // The second route puts a PNG straight into files/cropped, so the picker lists it as a
        // recent cut-out. Tapping that entry answers the editor at once, with no crop or cut-out
        // screens, and the green image becomes child 4.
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

    /**
     * Canvas children are added in a fixed order. The decor icon is child 3 and the text is child
     * 4, and the emoji becomes child 5. Choosing a background changes only the drawable of child
     * 0, so those picks add no child. That is why the later indexes are fixed.
     */
    @Test
    public void toolsPutIconsBackgroundsTextEmojisAndStrokesOnTheCanvas() throws Exception {
        EditActivity editor = editor(pack("p", false));
        PhotoEditorView canvas = editor.findViewById(R.id.photoEditorView);
        ImageView background = (ImageView) canvas.getChildAt(0);

        tool(editor, 1);
        DecorActivity decor = open(DecorActivity.class);
        // The decor screen must show one tab for each entry in the assets' decor folder, read here
        // straight from the source tree.
        assertEquals(new File("src/main/assets/decor").list().length, ((TabLayout) decor.findViewById(R.id.tabs)).getTabCount());
        View page = null;
        // The decor screen holds several page fragments. Only the resumed one is the page on
        // screen, so its icon list is the one that gets clicked.
        for (Fragment fragment : decor.getSupportFragmentManager().getFragments())
            if (fragment.isResumed()) page = fragment.getView();
        RecyclerView icons = page.findViewById(R.id.decor_list);
        TestSupport.idleUntil(() -> icons.getChildCount() > 0);
        icons.getChildAt(0).performClick();
        answer(editor, decor);
        assertEquals(4, canvas.getChildCount());

        // Entry 1 of the background list sets a bitmap. Entry 0 clears the bitmap again, so that
        // entry acts as "no background".
        pickBackground(editor, 1);
        assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());
        pickBackground(editor, 0);
        assertNull(((BitmapDrawable) background.getDrawable()).getBitmap());
        tool(editor, 2);
        BackgroundActivity backgrounds = open(BackgroundActivity.class);
        backgrounds.findViewById(R.id.select_background).performClick();
        shadowOf(backgrounds).receiveResult(next(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(folder.newFile("bg.png"), Color.YELLOW))));
        answer(editor, backgrounds);
        assertEquals(Color.YELLOW, centre(background));

        tool(editor, 3);
        TextActivity text = open(TextActivity.class);
        ((EditText) text.findViewById(R.id.text_input)).setText("Hello");
        RecyclerView fonts = text.findViewById(R.id.font_list);
        TestSupport.idleUntil(() -> fonts.getChildCount() > 0);
        fonts.getChildAt(0).findViewById(R.id.font_view).performClick();
        text.findViewById(R.id.text_color).performClick();
        android.app.AlertDialog colours = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup wheel = (ViewGroup) ((ViewGroup) colours.findViewById(android.R.id.custom)).getChildAt(0);
        View swatch = ((ViewGroup) wheel.getChildAt(0)).getChildAt(8);
        swatch.performClick();
        colours.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> !colours.isShowing());
        text.findViewById(R.id.text_done).performClick();
        answer(editor, text);
        TextView styled = (TextView) canvas.getChildAt(4);
        assertEquals("Hello", styled.getText().toString());
        assertEquals((int) (Integer) swatch.getTag(), styled.getCurrentTextColor());
        assertNotEquals(Typeface.DEFAULT, styled.getTypeface());

        tool(editor, 4);
        // The emoji tool opens a dialog rather than an activity. Tapping the first emoji adds it
        // at once as child 5, so no answer() step is needed.
        RecyclerView emojis = ShadowDialog.getLatestDialog().findViewById(R.id.galleryList);
        TestSupport.idleUntil(() -> emojis.getChildCount() > 0);
        emojis.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> canvas.getChildCount() == 6);
        assertEquals("\uD83D\uDE00", ((TextView) canvas.getChildAt(5)).getText().toString());

        View reverse = editor.findViewById(R.id.layers_reverse);
        assertEquals(View.VISIBLE, reverse.getVisibility());
        // Child 3 is the decor icon, the lowest added layer. One press of layers_reverse must move
        // it to the top of the canvas.
        View bottom = canvas.getChildAt(3);
        reverse.performClick();
        assertEquals(bottom, canvas.getChildAt(canvas.getChildCount() - 1));

        tool(editor, 5);
        Dialog brush = ShadowDialog.getLatestDialog();
        ((ViewGroup) brush.findViewById(R.id.brushColors)).getChildAt(2).performClick();
        ((SeekBar) brush.findViewById(R.id.sbSize)).setProgress(60);
        ((SeekBar) brush.findViewById(R.id.sbOpacity)).setProgress(50);
        // The brush is set to colour 2, size 60 and opacity 50. A stroke then runs along y=20 from
        // x=20 to x=300, and pixel() samples below it. The asserts need a colour with red 255 and
        // green 0 drawn at about half opacity. For a white pixel before the stroke, red stays
        // (255+255)/2 = 255 and green drops to 255/2 = 127. The tolerance of 3 absorbs rounding.
        int before = pixel(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, 20);
        touch(canvas, MotionEvent.ACTION_MOVE, 150);
        touch(canvas, MotionEvent.ACTION_UP, 300);
        int after = pixel(canvas);
        assertEquals((255 + Color.red(before)) / 2, Color.red(after), 3);
        assertEquals(Color.green(before) / 2, Color.green(after), 3);

        // After the second reverse the icon is at the bottom again, so it does not cover the text
        // and emoji in the screenshot.
        reverse.performClick(); // the icon back at the bottom, so the text and emoji show
        TestSupport.screenshot(editor, "editor");
    }

    /**
     * Both adapters begin loading when they are created. The loop waits up to 50 × 20 ms while
     * neither has any items, without running the main looper. Both must still be empty afterwards,
     * so their loaded lists only arrive through work posted to the main thread. Idling the looper
     * then lets the fonts reach 1 item and the backgrounds reach one item per file in
     * assets/background.
     */
    @Test
    public void fontAndBackgroundListsChangeOnlyWithTheirNotificationOnTheMainThread() throws Exception {
        TextActivity text = Robolectric.buildActivity(TextActivity.class).setup().get();
        BackgroundActivity host = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        FontAdapter fonts = new FontAdapter(text, "Aa");
        Fragment picker = new BackgroundPickerFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.background_container, picker).commitNow();
        RecyclerView.Adapter<?> backgrounds = ((RecyclerView) picker.getView().findViewById(R.id.galleryList)).getAdapter();
        for (int i = 0; i < 50 && fonts.getItemCount() + backgrounds.getItemCount() == 0; i++) {
            Thread.sleep(20); // both lists are read by now, the main looper not run
        }
        assertEquals(0, fonts.getItemCount());
        assertEquals(0, backgrounds.getItemCount());
        int bundled = host.getAssets().list("background").length;
        TestSupport.idleUntil(() -> fonts.getItemCount() == 1 && backgrounds.getItemCount() == bundled);
    }

    /**
     * Saving must count one more sticker on the daily "stickerNumber" counter and finish the
     * editor. It must also write a 512x512 WebP whose name starts with "e" into the pack's folder.
     */
    @Test
    public void saveAddsA512WebpStickerToThePackAndEditOpensItOnTheCanvas() throws Exception {
        EditActivity editor = editor(pack("p", false));
        pickBackground(editor, 1);
        int stickers = new DailyCounter(editor).getCount("stickerNumber");
        editor.findViewById(R.id.imgSave).performClick();
        TestSupport.idleUntil(editor::isFinishing);
        assertEquals(stickers + 1, new DailyCounter(editor).getCount("stickerNumber"));
        File saved = new File(editor.getFilesDir(), "p").listFiles((dir, name) -> name.startsWith("e"))[0];
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals("image/webp 512x512", bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight);

        // The pack now holds the original 0.webp plus the saved sticker. The grid therefore needs
        // more than two children, the two stickers and the add cell, before it is used. Child 1 is
        // the saved sticker.
        ViewPackActivity screen = open(ViewPackActivity.class);
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> ((StickerGridAdapter) grid.getAdapter()).getStickerPack() != null && grid.getChildCount() > 2);
        assertEquals(2, ((StickerGridAdapter) grid.getAdapter()).getStickerPack().getStickerCount());
        grid.getChildAt(1).performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, 0, 0);
        // The first action reopens the sticker in the editor. The saved centre pixel is fully
        // opaque, and the canvas source must show that same pixel once it has loaded.
        EditActivity again = open(EditActivity.class);
        ImageView source = ((PhotoEditorView) again.findViewById(R.id.photoEditorView)).getSource();
        int expected = BitmapFactory.decodeFile(saved.getPath()).getPixel(256, 256);
        assertEquals(255, Color.alpha(expected));
        TestSupport.idleUntil(() -> centre(source) == expected);
    }

    /** Background: the entry at that place of the list. */
    private void pickBackground(EditActivity editor, int entry) {
        // Row 2 of the tool list opens the background screen. The wait lets the list bind at least
        // entry + 1 rows, because getChildAt(entry) would be null before that.
        tool(editor, 2);
        BackgroundActivity backgrounds = open(BackgroundActivity.class);
        RecyclerView list = backgrounds.findViewById(R.id.galleryList);
        TestSupport.idleUntil(() -> list.getChildCount() > entry);
        list.getChildAt(entry).performClick();
        answer(editor, backgrounds);
    }

    /** The canvas as drawn, 25 px under the brush line. */
    private static int pixel(View canvas) {
        // The view is drawn into a new ARGB bitmap of its own size, so the sample includes every
        // layer as it would appear on screen. The point (100, 45) lies inside the stroke made by
        // touch() along y=20.
        Bitmap drawn = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(drawn));
        return drawn.getPixel(100, 45);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The same time serves as both down time and event time. The y is fixed at 20, so every
        // event of a stroke lies on one horizontal line.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
    }

    /**
     * The sticker file 0.webp is written into the pack's own directory. An animated pack gets a
     * two-frame image, red then blue, built with WebPAnimEncoder. A static pack gets a single red
     * WebP at quality 90.
     */
    private StickerPack pack(String id, boolean animated) throws Exception {
        StickerPack pack = StickerPack.create(RuntimeEnvironment.getApplication(), id);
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
        // The pack is created a second time, after 0.webp exists, so the returned object is built
        // with the sticker in it. addCell uses its sticker count to find the add cell.
        return StickerPack.create(RuntimeEnvironment.getApplication(), id);
    }

    /**
     * Every test image is a 200x160 bitmap filled with a single colour. Any pixel, including the
     * centre that centre() reads, therefore has exactly that colour.
     */
    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return bitmap;
    }

    /**
     * PNG is lossless, so the colour read back after crop and cut-out can match the original
     * exactly.
     */
    private static File png(File file, int color) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int centre(ImageView view) {
        // This only works on an ImageView holding a BitmapDrawable; any other drawable throws
        // ClassCastException. It reads the pixel at half the width and half the height.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The "add" cell of the pack's screen. */
    private View addCell(StickerPack pack) {
        // Each call builds a new pack screen for the pack id. It waits until the adapter has the
        // pack and at least one sticker cell plus the add cell. The add cell sits right after the
        // stickers, at index getStickerCount().
        ViewPackActivity screen = Robolectric.buildActivity(ViewPackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPackActivity.class).putExtra("id", pack.identifier)).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> ((StickerGridAdapter) grid.getAdapter()).getStickerPack() != null && grid.getChildCount() > 1);
        return grid.getChildAt(pack.getStickerCount()).findViewById(R.id.add_sticker);
    }

    /** Taps the option of the create dialog; the screen it opens. */
    private Intent choose(int option, Class<?> screen) {
        // The option is clicked on whatever dialog was shown last, so the create dialog must still
        // be the latest one.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return next(screen);
    }

    private EditActivity editor(StickerPack pack) {
        // The pack travels as a parcelable extra under "stickerPack", the same key the create
        // dialog uses in the first test.
        return Robolectric.buildActivity(EditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("stickerPack", pack)).setup().get();
    }

    /** Add Image: the picker, with the storage permission granted. */
    private RecentActivity picker(EditActivity editor) {
        // The picker asks for storage permission. Granting it in the shadow application and then
        // calling the result callback with request code 846 mimics the user accepting, so the
        // picker lists its content.
        tool(editor, 0);
        RecentActivity recent = open(RecentActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StickerActivity.permissions());
        recent.onRequestPermissionsResult(846, StickerActivity.permissions(), new int[]{PackageManager.PERMISSION_GRANTED});
        return recent;
    }

    private void tool(EditActivity editor, int row) {
        RecyclerView tools = editor.findViewById(R.id.rvConstraintTools);
        // A RecyclerView only has view holders for rows it has laid out. Scrolling and then idling
        // for 100 ms lays out the row, so findViewHolderForAdapterPosition does not return null.
        // The 1 s idle afterwards lets the click's posted work, such as starting a screen or
        // showing a dialog, run before the caller looks for it.
        tools.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tools.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The next started activity of that class (or action); others started meanwhile are skipped. */
    private static Intent next(Object what) {
        Intent intent;
        // Each call takes started intents off the application's queue until one matches. The
        // intents it skips are consumed and cannot be read again. A Class matches by component
        // class name, and anything else matches by equality with the intent's action. fail throws
        // an AssertionError, so the return null after it is never reached.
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
        // The screen is built from the very intent the app started, so its extras reach it as they
        // would on a device.
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private static void answer(Activity caller, Activity screen) {
        // The screen's own start intent is passed back as the request intent. Robolectric uses
        // that intent to find the request code the caller used, so the result arrives in the right
        // onActivityResult. The screen must already be finishing, or it has no result to give.
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idleUntil(() -> true);
    }

    private static Button button(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static Button find(View view, String text) {
        // Searches depth-first from the decor view and returns the first Button in pre-order whose
        // text equals the given string, or null if none matches. contentEquals compares against
        // any CharSequence, including styled text.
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
