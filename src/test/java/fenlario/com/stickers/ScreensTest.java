/*
 * Opens every activity declared in the manifest, one after another, with the intents and extras
 * the app's own callers build, while StubServer is set up as the proxy for network calls.
 * System.err is mirrored into a buffer so crashes on background threads, and missing resources the
 * app catches and prints, fail the test as well. The set of opened class names is then compared
 * with the manifest's activities, so a newly declared screen that has no intent here makes the
 * test fail.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.github.gabrielbb.cutout.CutOut;
import com.github.gabrielbb.cutout.CutOutActivity;
import com.theartofdev.edmodo.cropper.CropImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.StickerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.TreeSet;

import fenlario.com.stickers.backgrounds.BackgroundActivity;
import fenlario.com.stickers.decor.DecorActivity;
import fenlario.com.stickers.recent.RecentActivity;
import server.StubServer;
import tenor.AnimatedGifEncoder;
import tenor.CreateGifStickerActivity;
import tenor.gif.TenorGifActivity;

/**
 * Every screen of the manifest opens, with the extras its callers put, without a crash or a
 * missing resource.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Serves from the temporary folder and is installed as the proxy in setUp, then stopped in
     * tearDown.
     */
    private StubServer server;
    private PrintStream oldErr;
    /**
     * Collects every byte written to System.err during the test, searched after all screens have
     * run.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(folder.getRoot());
        server.useAsProxy();
        // a crash off the main thread, or a missing resource the app catches, shows only here
        oldErr = System.err;
        // Each byte goes both to the buffer and to the old stream, so the output stays visible
        // while being recorded; the true argument turns on auto-flush.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                oldErr.write(b);
            }
        }, true));
    }

    @After
    public void tearDown() {
        // System.err is restored first so later tests print to the real stream again.
        System.setErr(oldErr);
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOpens() throws Exception {
        MainActivity main = TestSupport.startApp();
        // The bundled "cats" pack appears in the background, so the test waits until it holds a
        // sticker before reading it.
        TestSupport.idleUntil(() -> StickerPack.create(main, "cats").getStickerCount() > 0);
        StickerPack pack = StickerPack.create(main, "cats");
        File sticker = pack.getSticker(0).getFile();
        File exported = new File(main.getCacheDir(), "cats.stickerpack");
        // The exported pack becomes the ACTION_VIEW target further down.
        pack.exportTo(main, exported);
        // a black square on white: a photo, and a GIF
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixels(new int[100 * 100], 0, 100, 50, 50, 100, 100);
        File image = new File(main.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File gif = new File(main.getCacheDir(), "tenor.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        // A single-frame GIF of the same bitmap feeds the GIF sticker screen.
        encoder.start(new FileOutputStream(gif));
        encoder.addFrame(bitmap);
        encoder.finish();

        // the crop and cut-out screens as the app's builders start them
        CropImage.activity(Uri.fromFile(image)).setAllowFlipping(false).setAllowRotation(false).start(main);
        // The crop and cut-out builders start their screens for a result; the intents are taken
        // back from the shadow so the loop can open them itself, extras included.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        CutOut.activity().src(Uri.fromFile(image)).bordered().noCrop().intro().start(main);
        Intent cutOut = shadowOf(main).getNextStartedActivityForResult().intent;

        Intent[] intents = {
                main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()),
                screen(MainActivity.class).putExtra("notification_last_photo_show", true),
                screen(MainActivity.class).putExtra("notification_interactive", true),
                // the pinned shortcut: StickerActivity before Android 8, the pack screen after
                screen(StickerActivity.class).setAction(Intent.ACTION_MAIN),
                screen(ViewPackActivity.class).setAction(Intent.ACTION_MAIN),
                screen(ViewPackActivity.class).putExtra("id", "cats").putExtra("newSticker", true),
                screen(ViewStickerActivity.class).putExtra("file", sticker),
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(exported), "application/octet-stream"),
                screen(CreateGifStickerActivity.class).putExtra("gif", gif.getAbsolutePath()).putExtra("id", "cats"),
                screen(EditActivity.class),
                screen(EditActivity.class).putExtra("stickerPack", pack).putExtra("tmpFile", Uri.fromFile(sticker)),
                screen(PremiumActivity.class),
                screen(PremiumActivity.class).putExtra("file", sticker),
                screen(PremiumActivity.class).putExtra("assetFile", "decor/cats/" + main.getAssets().list("decor/cats")[0]),
                screen(PremiumActivity.class).putExtra("text", new TextStyle()),
                screen(OnStartPremiumActivity.class),
                screen(AddedActivity.class).putExtra("packId", "cats"),
                screen(MoveActivity.class).putExtra("sticker", pack.getSticker(0)),
                screen(HelpActivity.class),
                screen(TextActivity.class),
                screen(BackgroundActivity.class),
                screen(DecorActivity.class),
                screen(RecentActivity.class),
                screen(TenorGifActivity.class).putExtra("id", "cats"),
                crop,
                cutOut,
                screen(CutOutActivity.class).putExtra("tmpFile", Uri.fromFile(image)),
        };

        PackageManager pm = main.getPackageManager();
        TreeSet<String> opened = new TreeSet<>();
        for (Intent intent : intents) {
            // Intents without a component, the share and view ones, are resolved through the
            // manifest's intent filters.
            if (intent.getComponent() == null) {
                // another app's intent: the manifest's filters pick the screen
                String found = pm.resolveActivity(intent, 0).activityInfo.name;
                intent.setComponent(new ComponentName(main, found));
            }
            String name = intent.getComponent().getClassName();
            // The name is recorded before the screen is built, so the comparison below still
            // counts a screen whose start throws.
            opened.add(name);
            try {
                Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup();
                settle();
            } catch (Throwable e) {
                // Wrapping the failure with the class name and extras identifies which of the
                // intents broke.
                throw new AssertionError(name + " " + intent.getExtras(), e);
            }
        }
        settle();
        String log = printed.toString();
        // Both markers are searched in the mirrored output; the message points to that output,
        // which was echoed to the console.
        assertFalse("printed above", log.contains("NotFoundException") || log.contains("Exception in thread"));

        TreeSet<String> declared = new TreeSet<>();
        // The manifest's list includes the library screens too, which is why the crop and cut-out
        // intents appear in the array.
        for (ActivityInfo info : pm.getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        // TreeSet equality checks both ways: every declared screen was opened, and nothing was
        // opened that is not declared.
        assertEquals(declared, opened);
    }

    private static Intent screen(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    // lets the screen's background and posted work run
    private void settle() throws InterruptedException {
        // Twenty rounds of idling the main looper with 25 ms sleeps between them, about half a
        // second, let background threads post their results and let the next idle run them.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
