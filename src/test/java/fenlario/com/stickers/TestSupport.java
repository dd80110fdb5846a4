/*
 * Helpers for Robolectric tests. startApp brings the app up the way the system does. idleUntil
 * pumps the main looper while polling a condition, so work posted from background threads can
 * land. screenshot renders an activity's window to a PNG under target/screenshots for inspection.
 */
package fenlario.com.stickers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would and waits for its background work.
 */
public class TestSupport {

    /**
     * The application, the androidx.startup provider (as the host starts it), then the launcher
     * activity from the launcher intent.
     */
    public static MainActivity startApp() {
        // Registering the provider runs the androidx.startup initializers before any activity
        // exists, matching the order on a device.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // The launch intent comes from the package manager, so the test starts whichever activity
        // the manifest marks as launcher, with the same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; the app's work runs on its own threads.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // A 60 second deadline; past it the test fails instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before the first check, so idleUntil(() -> true) works as a
            // single looper pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Sleeping gives the app's own threads time to finish their work and post back.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * Draws the activity's window into target/screenshots/<name>.png.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the test process's working directory, and missing parent folders
        // are created.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
