/*
 * Robolectric tests that run the app against a StubServer serving files from a temporary folder,
 * with useAsProxy called before each test. Each test writes single-colour WebP stickers under
 * "packs/", starts MainActivity, finds the SwipeFragment's view and waits through idleUntil until
 * the sticker with the expected red is shown and the buttons are enabled again. They then press
 * the page's buttons and check the started intents, the ratings the server recorded and the files
 * written to the app's files folder.
 */
package app.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import fenlario.com.stickers.MainActivity;
import fenlario.com.stickers.R;
import fenlario.com.stickers.TestSupport;
import server.StubServer;

/**
 * The swipe page against the stub packs server; each sticker is one flat colour, known by its red.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new server per test, stopped in stopServer, so ratings and served files never carry over
     * from one test to the next.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(folder.getRoot());
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void likeAddsThePackAndShareSendsItsLink() throws Exception {
        // Pack "a" holds two stickers and "ba" one; the reds 40, 60 and 80 tell which of them is
        // on screen.
        sticker("a/1.webp", 40);
        sticker("a/2.webp", 60);
        sticker("ba/3.webp", 80);
        MainActivity activity = TestSupport.startApp();
        View page = swipePage(activity);
        waitShown(page, 40);

        page.findViewById(R.id.swipe_share).performClick();
        // Share must send the shown sticker's address, with share=true, as plain text.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://packs.example/packs/a/1.webp?share=true", share.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.like).performClick();
        // Like must start an activity for result carrying pack id "a", and a rating of 1 for the
        // shown sticker must reach the server.
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.intent.getAction());
        assertEquals("a", add.intent.getStringExtra("sticker_pack_id"));
        TestSupport.idleUntil(() -> server.ratings.contains("1 packs/a/1.webp"));

        // Only after RESULT_OK comes back are the pack's other sticker and tray image expected on
        // disk; the sticker with red 80 from "ba" is shown next and must not be saved into "a".
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
        File pack = new File(activity.getFilesDir(), "a");
        TestSupport.idleUntil(() -> new File(pack, "2.webp").exists() && new File(pack, "tray.png").exists());
        waitShown(page, 80);
        assertFalse(new File(pack, "3.webp").exists());
    }

    @Test
    public void tenDislikesAskForNotificationsAndNoPackLeftGoesBack() throws Exception {
        // Ten stickers in pack "c" with reds 40 to 220 in steps of 20, far enough apart for the
        // tolerance in waitShown.
        for (int i = 0; i < 10; i++) {
            sticker("c/0" + i + ".webp", 40 + 20 * i);
        }
        MainActivity activity = TestSupport.startApp();
        ViewPager pager = activity.findViewById(R.id.pager);
        // selectPage(1) is called before the swipe page is looked up; the final check expects the
        // pager back at item 0.
        activity.selectPage(1);
        View page = swipePage(activity);
        for (int i = 0; i < 10; i++) {
            waitShown(page, 40 + 20 * i);
            // Each dislike waits for the next red first, so no click lands while the buttons are
            // disabled.
            page.findViewById(R.id.dilike).performClick();
        }
        // Ten ratings must reach the server, the last being -1 for 09.webp, and the notification
        // permission must have been requested.
        TestSupport.idleUntil(() -> pager.getCurrentItem() == 0 && server.ratings.size() == 10);
        assertTrue(server.ratings.contains("-1 packs/c/09.webp"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void serverErrorShowsRetryAndRetryLoads() throws Exception {
        // No sticker exists yet, so the first request fails and the retry layout becomes visible.
        MainActivity activity = TestSupport.startApp();
        View page = swipePage(activity);
        View retry = page.findViewById(R.id.swipe_retry_layout);
        TestSupport.idleUntil(() -> retry.getVisibility() == View.VISIBLE);

        // The sticker is written only after the failure, so showing it proves that retry made a
        // new request.
        sticker("a/1.webp", 40);
        page.findViewById(R.id.retry).performClick();
        waitShown(page, 40);
        assertEquals(View.GONE, retry.getVisibility());
    }

    private void sticker(String path, int red) throws Exception {
        File file = new File(folder.getRoot(), "packs/" + path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(red, 0, 0));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
    }

    private static View swipePage(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first SwipeFragment among the activity's fragments gives the page.
            if (f instanceof SwipeFragment) return f.getView();
        }
        return null;
    }

    // the sticker of this red is shown and the buttons are enabled again
    private static void waitShown(View page, int red) {
        ImageView image = page.findViewById(R.id.image);
        // A difference below 6 is accepted, so reds 20 apart are never confused with one another.
        TestSupport.idleUntil(() -> Math.abs(shownRed(image) - red) < 6 && page.findViewById(R.id.like).isEnabled());
    }

    private static int shownRed(ImageView image) {
        Bitmap bitmap = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        // The centre pixel is read; -100 stands for no bitmap yet and never passes the check,
        // since every test red is at least 40.
        return bitmap == null ? -100 : Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }
}
