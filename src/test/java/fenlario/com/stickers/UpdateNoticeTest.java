/*
 * Runs the real app against a local stub server acting as proxy, which answers the update check
 * with a new-app URL. It then opens the pack screen for one pack three times, each in a separate
 * activity. No notice is expected on the second open. On the third open an AlertDialog reading Try
 * new app is expected, and its positive button starts a view intent for that URL.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import server.StubServer;

/**
 * A pack screen opened the third time (the first went to WhatsApp and back) shows "Try new app".
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    /**
     * One server is shared by the whole class, so it lives from startServer to stopServer.
     */
    private static StubServer server;

    // up before the app starts and fetches /update
    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(Files.createTempDirectory("stub").toFile());
        server.useAsProxy();
        server.updateUrl = "http://update.example/new-app";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void thirdOpenShowsTryNewApp() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The app fetches its update URL in the background; waiting here makes sure it is set
        // before any pack screen opens.
        TestSupport.idleUntil(() -> app.getUpdateUrl() != null);
        StickerPack.create(app, "p1");
        // Reads the per-key open counts that the pack screen keeps, read here under the key
        // aadadp1.
        DailyCounter counter = new DailyCounter(app);

        ActivityController<ViewPackActivity> first = open();
        // On the first open the count reaches 1, and the screen asks WhatsApp to enable the pack
        // through an intent started for a result.
        TestSupport.idleUntil(() -> counter.getCount("aadadp1") == 1);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK",
                shadowOf(first.get()).getNextStartedActivityForResult().intent.getAction());
        // Pausing and resuming stands in for coming back from WhatsApp, and it bumps the count to
        // 2.
        first.pause().resume();
        TestSupport.idleUntil(() -> counter.getCount("aadadp1") == 2);
        first.pause().stop().destroy();

        // This second open uses a new activity, and no dialog is expected yet.
        open().pause().stop().destroy();
        assertNull(ShadowDialog.getLatestDialog());

        ViewPackActivity third = open().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Try new app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Drops the intents queued by opening the screen, so the next one read is the one the
        // button starts.
        shadowOf(third).clearNextStartedActivities();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One looper pass lets the work posted by the click run.
        TestSupport.idleUntil(() -> true);
        Intent view = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://update.example/new-app", view.getDataString());
    }

    /**
     * Builds and sets up a pack screen for p1 from a new intent, then runs the looper once.
     */
    private static ActivityController<ViewPackActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPackActivity.class).putExtra("id", "p1");
        ActivityController<ViewPackActivity> controller = Robolectric.buildActivity(ViewPackActivity.class, intent).setup();
        TestSupport.idleUntil(() -> true);
        return controller;
    }
}
