/*
 * Robolectric tests for four ways the app raises or schedules a notification: the unique work
 * MainActivity queues, the last-photo worker run by hand at chosen hours, the notice for a pending
 * BillingManager temp file when the process stops, and the notice posted when the sticker content
 * provider is queried. Each test reads the shadow NotificationManager, and opens() unwraps a
 * notification's content PendingIntent to check which activity it starts and with which extras.
 * The worker test changes the JVM default time zone and restores it in finally, so later tests run
 * in the real zone.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import fenlario.com.stickers.notif.NotificationLastPhotoWorker;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Robolectric builds a new application for each test, so the manager taken from it starts with
     * no posted notifications and the size checks begin at zero.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void mainActivitySchedulesTheWorker() throws Exception {
        TestSupport.startApp();
        // The unique work name must match the one MainActivity queues under; get() blocks on the
        // future, and a size of one means a start queues the work exactly once.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("notification_last_photo").get();
        assertEquals(1, work.size());
        // WorkManager tags every request with its worker's class name, which is how the test tells
        // that the queued work runs NotificationLastPhotoWorker.
        assertTrue(work.get(0).getTags().contains(NotificationLastPhotoWorker.class.getName()));
    }

    @Test
    public void workerPostsFromItsSecondRunInTheDayHours() {
        // Saved before atHour shifts the default zone; the finally block puts it back even when an
        // assertion fails.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Neither the first run at noon nor a run at 3 at night posts anything; only the third
            // call, the second one at noon, is expected to post.
            atHour(12);
            runWorker();
            assertEquals(0, shadowOf(manager).size());
            atHour(3);
            runWorker();
            assertEquals(0, shadowOf(manager).size());
            atHour(12);
            runWorker();
            // get(0) is the only notification, the one from the third run; its tap must open
            // MainActivity with the last-photo flag set.
            Intent open = opens(shadowOf(manager).getAllNotifications().get(0));
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("notification_last_photo_show", false));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pendingTempFileNotifiesOnceWhenTheProcessStops() throws Exception {
        // The file sits in a folder named p1, and the notification below is expected to carry p1
        // as its id extra, so the pack comes from the file's parent folder.
        File file = new File(app.getFilesDir(), "p1/sticker.webp");
        file.getParentFile().mkdirs();
        file.createNewFile();
        BillingManager.getInstance().setTempFile(file);
        // The first stop posts the notice and clears the temp file, so the second stop finds
        // nothing pending and the count stays at one.
        processStops();
        assertNull(BillingManager.getInstance().getTempFile());
        processStops();
        assertEquals(1, shadowOf(manager).size());
        Intent open = opens(shadowOf(manager).getAllNotifications().get(0));
        assertEquals(ViewPackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p1", open.getStringExtra("id"));
    }

    @Test
    public void stickerQueryPostsItsNotification() {
        StickerPack.create(app, "p1");
        // The cursor is closed at once because only the query's side effect, the notification with
        // id 3029, is checked.
        app.getContentResolver().query(Uri.parse("content://fenlario.com.stickers.stickercontentprovider/stickers/p1"), null, null, null, null).close();
        Intent open = opens(shadowOf(manager).getNotification(3029));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("notification_interactive", false));
    }

    private void runWorker() {
        // A random id, empty input data and no tags; doWork() then runs synchronously on the test
        // thread, outside WorkManager's scheduling.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
        new NotificationLastPhotoWorker(app, parameters).doWork();
    }

    // a default time zone in which it is now the given hour
    private static void atHour(int hour) {
        // How many hours the wanted hour is ahead of UTC, taken mod 24: at 09 UTC, hour 3 gives
        // floorMod(-6, 24) = 18.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        // Offsets above 14 wrap to negative ones, so the result stays within -9 to +14; 18 becomes
        // GMT-6, where it is then 3 o'clock, and %+d always writes the sign, as in GMT+5.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
    }

    // What ProcessLifecycleOwner tells its observers when the last screen stops; its counters outlive
    // a Robolectric test, so the events go to its lifecycle here.
    private static void processStops() {
        // The cast holds at run time because the process lifecycle is a LifecycleRegistry;
        // ON_START must come before ON_STOP or the registry has no started state to leave.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    private static Intent opens(Notification notification) {
        // The PendingIntent may wrap a back stack of intents; the last one is the activity that
        // actually shows, and a single-intent PendingIntent yields its only entry.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }
}
