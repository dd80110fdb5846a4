/*
 * Sends a PNG to EIActivity as ACTION_SEND and drives the editor through full-image mode with
 * text, colour, placement and rotation; a traced area; round trips through the crop and cut-out
 * screens; the auto modes; cancelling background work; and the premium gate once free uses are
 * spent. share() builds the image and opens the screen, shown() waits for the result preview and
 * returns its bitmap, and answer() runs the screen the editor asked for, presses a button and
 * feeds its result back. Several checks read pixels at fixed points of the 512x512 result, so they
 * depend on the drawn shapes below.
 */
package fenlario.com.stickers;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.github.gabrielbb.cutout.CutOutActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.FV;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Share target: an image another app sends becomes a sticker of a "Shared" pack. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTargetTest {

    private static EIActivity share() throws Exception {
        // A blue circle above a blue rectangle on white gives the traced and automatic cut-outs a
        // clear shape against a plain background.
        Bitmap bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawCircle(200, 130, 70, paint);
        canvas.drawRect(110, 200, 290, 480, paint);
        File file = new File(getApplication().getCacheDir(), "sent.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return Robolectric.buildActivity(EIActivity.class, send).setup().get();
    }

    private static void click(Activity act, int id) {
        act.findViewById(id).performClick();
    }

    private static Bitmap shown(Activity act) {
        // The ok button exists only on the result screen, so its presence marks the preview as
        // ready.
        TestSupport.idleUntil(() -> act.findViewById(R.id.ok) != null);
        return ((BitmapDrawable) ((ImageView) act.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    /** Runs the screen asked for, presses a button of its bottom bar, hands its answer back. */
    private static void answer(Activity act, Class<? extends Activity> screen, int button) {
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        Activity other = Robolectric.buildActivity(screen, asked).setup().get();
        // The first child of the content frame is the layout root, whose last child is the bottom
        // bar; the button index selects within that bar.
        ViewGroup root = (ViewGroup) ((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(button).performClick();
        // The other screen's result code and intent are delivered to the editor as its
        // onActivityResult.
        shadowOf(act).receiveResult(asked, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
    }

    private static void touch(View view, int action, PointF p) {
        // Down time and event time are both 0; only the action and the position matter to the
        // views under test.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
    }

    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        // Only the top-left 512x512 square is scanned, so a smaller bitmap makes getPixel throw.
        for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) if (bitmap.getPixel(x, y) == colour) n++;
        return n;
    }

    @Test
    public void fullImageWithTextRotatedIsSavedIntoTheNextSharedPack() throws Exception {
        // Shared1 is filled with 30 stickers, so the next share is expected in Shared2, as
        // asserted at the end.
        File full = new File(getApplication().getFilesDir(), "Shared1");
        full.mkdirs();
        Bitmap blank = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(full, i + ".webp"))) {
                blank.compress(Bitmap.CompressFormat.WEBP, 80, out);
            }
        }

        EIActivity act = share();
        click(act, R.id.radio_full_image);
        // The preview before text, kept as the reference for the rotation check.
        Bitmap plain = shown(act);

        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_text));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Hello");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bitmap text = shown(act);
        click(act, R.id.tPlus);
        // The text is drawn in pure red, so a larger size after tPlus covers more red pixels.
        assertTrue(count(shown(act), Color.RED) > count(text, Color.RED));
        TestSupport.screenshot(act, "share-text");

        click(act, R.id.color_picker_view);
        // The fourth child of the colour dialog's first group is a swatch, and its tag holds the
        // colour it selects.
        View swatch = ((ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).getChildAt(3);
        swatch.performClick();
        Bitmap before = shown(act);
        // A tap in view coordinates moves the text there, so the picked colour must appear and the
        // bitmap must change.
        touch(act.findViewById(R.id.image), MotionEvent.ACTION_DOWN, new PointF(300, 700));
        Bitmap placed = shown(act);
        assertTrue(count(placed, (Integer) swatch.getTag()) > 0 && !placed.sameAs(before));

        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_rotate));
        // A quarter turn clockwise maps (x, y) to (511 - y, x): the pixel at (256, 500) of the
        // plain image ends up at (11, 256).
        assertEquals(plain.getPixel(256, 500), shown(act).getPixel(11, 256));

        click(act, R.id.ok);
        // Saving runs in the background; the pack screen is started once it is done.
        TestSupport.idleUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent pack = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), pack.getComponent().getClassName());
        assertEquals("Shared2", pack.getStringExtra("id"));
        File[] saved = new File(act.getFilesDir(), "Shared2").listFiles();
        assertEquals(1, saved.length);
        // One WebP of at most 50000 bytes, 512 pixels high.
        assertTrue(saved[0].getName().endsWith(".webp") && saved[0].length() <= 50000);
        assertEquals(512, BitmapFactory.decodeFile(saved[0].getPath()).getHeight());
    }

    @Test
    public void tracedAreaCropEraserFaceAndAutoWhichCancelStops() throws Exception {
        EIActivity act = share();
        FV handView = act.findViewById(R.id.handView);
        TestSupport.screenshot(act, "share-editor");
        TestSupport.idleUntil(handView::isReady);
        // In image pixels, the trace runs from (120, 50) right and down around a box of x 120..280
        // and y 50..210 and returns near the start, enclosing the circle but not the rectangle.
        float[][] trace = {{280, 50}, {280, 210}, {120, 210}, {120, 200}};
        // sourceToViewCoord converts image pixels into the view's touch coordinates.
        touch(handView, MotionEvent.ACTION_DOWN, handView.sourceToViewCoord(120, 50));
        for (float[] p : trace) touch(handView, MotionEvent.ACTION_MOVE, handView.sourceToViewCoord(p[0], p[1]));
        touch(handView, MotionEvent.ACTION_UP, handView.sourceToViewCoord(120, 55));
        Bitmap traced = shown(act);
        // The circle's centre stays blue in the result, while a corner and the rectangle's area
        // below come out fully transparent.
        assertEquals(Color.BLUE, traced.getPixel(256, 140));
        assertEquals(0, Color.alpha(traced.getPixel(112, 61)));
        assertEquals(0, Color.alpha(traced.getPixel(256, 450)));

        // Cancel leaves the result and returns to the choice of modes.
        click(act, R.id.cancel);
        click(act, R.id.crop_rect);
        // Button 1 of the crop screen's bottom bar; the result must come back as a 512-pixel-wide
        // sticker.
        answer(act, CropImageActivity.class, 1);
        assertEquals(512, shown(act).getWidth());
        click(act, R.id.eraser);
        answer(act, CutOutActivity.class, 1);
        assertEquals(512, shown(act).getWidth());

        click(act, R.id.cancel);
        // a cut-out that can't be read leaves the user at the tracing screen
        act.onActivityResult(368, Activity.RESULT_OK, new Intent().putExtra("CUTOUT_EXTRA_RESULT", Uri.parse("file:///missing.png")));
        assertNotNull(act.findViewById(R.id.handView));
        click(act, R.id.radio_auto_face);
        assertEquals(512, shown(act).getWidth());
        click(act, R.id.cancel);
        click(act, R.id.radio_auto);
        // Automatic mode removes the white background, so the bottom-left corner is transparent.
        assertEquals(0, Color.alpha(shown(act).getPixel(2, 511)));

        click(act, R.id.cancel);
        // the background work waits until the user has pressed cancel
        BillingManager manager = BillingManager.getInstance();
        // The private executor is replaced by one that only stores its jobs, so the automatic job
        // can be run after the user has cancelled.
        Field pool = BillingManager.class.getDeclaredField("cachedExecutor");
        pool.setAccessible(true);
        Object executor = pool.get(manager);
        List<Runnable> held = new ArrayList<>();
        pool.set(manager, (Executor) held::add);
        click(act, R.id.radio_auto);
        // The real executor is restored right after the click, so only the automatic mode's job is
        // held.
        pool.set(manager, executor);
        // The negative button of the progress dialog cancels the work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The held job runs to its end on another thread, then the main looper runs what it
        // posted; the result screen must not appear.
        Thread work = new Thread(() -> held.forEach(Runnable::run));
        work.start();
        work.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(act.findViewById(R.id.ok));
    }

    private static void assertPremium(Activity act) {
        assertEquals(PremiumActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pastTheFreeUsesFaceAutoAndTextOpenPremium() throws Exception {
        // The counters are written under the names the app reads; at 3 each free use of face, auto
        // and text is spent.
        getApplication().getSharedPreferences("ccc2", 0).edit()
                .putInt("a2", 3).putInt("af2", 3).putInt("text", 3).commit();
        EIActivity act = share();
        // needToPay() turns true only after billing has loaded, so the clicks wait for it.
        TestSupport.idleUntil(act::needToPay);
        click(act, R.id.radio_auto_face);
        assertPremium(act);
        click(act, R.id.radio_auto);
        assertPremium(act);
        click(act, R.id.radio_full_image);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.action_text));
        assertPremium(act);
    }
}
