package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.FV;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Share target: an image sent by another app becomes a sticker of the "Shared" pack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTargetTest {

    private static EIActivity share() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawCircle(200, 130, 70, paint);
        canvas.drawRect(110, 200, 290, 480, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return Robolectric.buildActivity(EIActivity.class, send).setup().get();
    }

    private static Bitmap shown(Activity activity) {
        TestSupport.idleUntil(() -> activity.findViewById(R.id.ok) != null);
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    /** Runs the screen the activity asked for and hands its answer back. */
    private static void answer(Activity activity, Class<? extends Activity> screen, int button) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        Activity other = Robolectric.buildActivity(screen, asked).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(button).performClick();
        shadowOf(activity).receiveResult(asked, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
    }

    private static void touch(View view, int action, PointF p) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
    }

    @Test
    public void fullImageWithTextRotatedIsSavedIntoTheNextSharedPack() throws Exception {
        File full = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Shared1");
        full.mkdirs();
        Bitmap sticker = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(full, "0.webp"))) {
            sticker.compress(Bitmap.CompressFormat.WEBP, 80, out);
        }
        for (int i = 1; i < 30; i++) Files.copy(new File(full, "0.webp").toPath(), new File(full, i + ".webp").toPath());

        EIActivity activity = share();
        activity.findViewById(R.id.radio_full_image).performClick();
        Bitmap plain = shown(activity);
        assertEquals(512, plain.getWidth());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_text));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Hello");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bitmap text = shown(activity);
        assertNotEquals(plain.getPixel(256, 20), text.getPixel(256, 20));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_params).getVisibility());
        activity.findViewById(R.id.tPlus).performClick();
        TestSupport.screenshot(activity, "share-text");
        assertTrue(countColour(shown(activity), Color.RED) > countColour(text, Color.RED));

        activity.findViewById(R.id.color_picker_view).performClick();
        ViewGroup picker = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        View swatch = ((ViewGroup) picker.getChildAt(0)).getChildAt(3);
        swatch.performClick();
        assertTrue(countColour(shown(activity), (Integer) swatch.getTag()) > 0);
        Bitmap before = shown(activity);
        touch(activity.findViewById(R.id.image), MotionEvent.ACTION_DOWN, new PointF(300, 700));
        Bitmap placed = shown(activity);
        assertTrue(countColour(placed, (Integer) swatch.getTag()) > 0 && !placed.sameAs(before));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rotate));
        Bitmap rotated = shown(activity);
        assertEquals(plain.getPixel(256, 500), rotated.getPixel(11, 256));

        activity.findViewById(R.id.ok).performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Shared2", started.getStringExtra("id"));
        File[] saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Shared2").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".webp") && saved[0].length() <= 50000);
        Bitmap savedBitmap = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(512, savedBitmap.getWidth());
        assertEquals(512, savedBitmap.getHeight());
    }

    private static int countColour(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == colour) n++;
        return n;
    }

    @Test
    public void tracedAreaBecomesTheResult() throws Exception {
        EIActivity activity = share();
        FV handView = activity.findViewById(R.id.handView);
        TestSupport.screenshot(activity, "share-editor");
        TestSupport.idleUntil(handView::isReady);
        float[][] trace = {{120, 50}, {280, 50}, {280, 130}, {280, 210}, {200, 210}, {120, 210}, {120, 130}, {120, 55}};
        touch(handView, MotionEvent.ACTION_DOWN, handView.sourceToViewCoord(trace[0][0], trace[0][1]));
        for (float[] p : trace) touch(handView, MotionEvent.ACTION_MOVE, handView.sourceToViewCoord(p[0], p[1]));
        touch(handView, MotionEvent.ACTION_UP, handView.sourceToViewCoord(trace[7][0], trace[7][1]));
        Bitmap result = shown(activity);
        assertEquals(Color.BLUE, result.getPixel(256, 140));
        assertEquals(0, Color.alpha(result.getPixel(256, 450)));
    }

    @Test
    public void cropEraserFaceAndAuto() throws Exception {
        EIActivity activity = share();
        activity.findViewById(R.id.crop_rect).performClick();
        answer(activity, com.theartofdev.edmodo.cropper.CropImageActivity.class, 1);
        assertEquals(512, shown(activity).getWidth());

        activity.findViewById(R.id.eraser).performClick();
        answer(activity, com.github.gabrielbb.cutout.CutOutActivity.class, 1);
        assertEquals(512, shown(activity).getWidth());

        activity.findViewById(R.id.cancel).performClick();
        activity.findViewById(R.id.radio_auto_face).performClick();
        assertEquals(512, shown(activity).getWidth());

        activity.findViewById(R.id.cancel).performClick();
        activity.findViewById(R.id.radio_auto).performClick();
        assertEquals(0, Color.alpha(shown(activity).getPixel(2, 511)));

        activity.findViewById(R.id.cancel).performClick();
        // the background work is held until the user has pressed cancel
        Field pool = BillingManager.class.getDeclaredField("cachedExecutor");
        pool.setAccessible(true);
        Object executor = pool.get(BillingManager.getInstance());
        List<Runnable> held = new ArrayList<>();
        pool.set(BillingManager.getInstance(), (Executor) held::add);
        activity.findViewById(R.id.radio_auto).performClick();
        pool.set(BillingManager.getInstance(), executor);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread work = new Thread(held.get(0));
        work.start();
        work.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.findViewById(R.id.ok));
    }

    @Test
    public void pastTheFreeUsesFaceAutoAndTextOpenPremium() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ccc2", 0).edit()
                .putInt("a2", 3).putInt("af2", 3).putInt("text", 3).commit();
        EIActivity activity = share();
        TestSupport.idleUntil(activity::needToPay);
        activity.findViewById(R.id.radio_auto_face).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.radio_auto).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.radio_full_image).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_text));
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
