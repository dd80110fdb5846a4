/*
 * Robolectric tests for MainActivity's pack list, with a StubServer rooted in a fresh temporary
 * folder running for each test. Each test starts the app through TestSupport.startApp, waits with
 * listOf until both the adapter and the laid-out rows reach the expected count, finds rows by
 * their visible name and drives the row menu through pick. Eleven packs are expected on first
 * start, each with three webp stickers and a tray.png. After each test the server stops, activity
 * checks are turned off again and FileProvider's cached roots are cleared.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.StubServer;
import util.FileUtils;

/**
 * The pack list on the start screen: the first-start import, and the row menu (rename, share,
 * remove) and tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class PackListTest {

    /**
     * The folders the first start must create; they also appear as row titles because a pack with
     * no saved name shows its folder name.
     */
    private static final String[] BUNDLED = {"Animals", "cats", "cry", "dislike", "dogs", "elrisitas",
            "hello", "like", "lol", "love", "what"};

    /**
     * JUnit creates and deletes this folder around each test; the stub server gets it as its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Started before the test body, so the app is never launched without the server running.
        server = StubServer.start(folder.getRoot());
        server.useAsProxy();
    }

    /** FileProvider keeps each test's files dir in a static cache; the next test has another. */
    @After
    public void stopServer() {
        server.stop();
        // Turns off the stricter check sharePackSendsTheZipToWhatsApp turns on, under which
        // starting an intent that no installed activity resolves throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void firstStartImportsTheBundledPacksOnce() throws Exception {
        MainActivity activity = TestSupport.startApp();
        RecyclerView list = listOf(activity, 11);
        // The title is the main title followed by the pack count in parentheses, here 11 for the
        // eleven imported folders.
        assertEquals(activity.getString(R.string.main_title) + " (11)", activity.getTitle().toString());
        for (String pack : BUNDLED) {
            File dir = new File(activity.getFilesDir(), pack);
            // The pack name is the assertion message, so a failure says which folder is short of
            // three .webp files.
            assertEquals(pack, 3, dir.list((d, name) -> name.endsWith(".webp")).length);
            assertTrue(pack, new File(dir, "tray.png").isFile());
            View row = row(list, pack);
            // The row's info line is the sticker count, a space, then the R.string.stickers text.
            assertEquals("3 " + activity.getString(R.string.stickers),
                    ((TextView) row.findViewById(R.id.info)).getText().toString());
            ImageView tray = row.findViewById(R.id.image);
            // The tray drawable is set some time after the row is bound, so the test idles until
            // it appears instead of checking at once.
            TestSupport.idleUntil(() -> tray.getDrawable() != null);
        }

        // A second start imports nothing again: a removed pack stays removed.
        FileUtils.deleteRecursively(new File(activity.getFilesDir(), "cats"));
        // Built from the launcher intent to act as a second app start; setup() runs create, start
        // and resume.
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName())).setup().get();
        // Ten rows: the import is not redone, so the deleted cats folder is not recreated.
        listOf(again, 10);
        assertFalse(new File(again.getFilesDir(), "cats").exists());
        assertEquals(again.getString(R.string.main_title) + " (10)", again.getTitle().toString());
    }

    @Test
    public void packMenuRenamesRemovesAndTapOpensThePack() {
        MainActivity activity = TestSupport.startApp();
        RecyclerView list = listOf(activity, 11);

        // Rename: blank fields show the `empty` error and keep the dialog open.
        row(list, "cats").performLongClick();
        // The long press opens the row menu; pick waits for nothing, so the menu must already be
        // the latest dialog.
        pick(R.string.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.stickerPackName);
        EditText publisher = rename.findViewById(R.id.publisherName);
        // Two spaces count as blank, so the name is trimmed before the empty check.
        name.setText("  ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.empty), name.getError().toString());
        assertTrue(rename.isShowing());
        name.setText("Kittens");
        publisher.setText(" ");
        // With a valid name, a blank publisher gets the same error; each field is checked on its
        // own and the dialog stays open.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.empty), publisher.getError().toString());
        assertTrue(rename.isShowing());
        publisher.setText("Me");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(rename.isShowing());
        // The new names are stored under the pack id cats; the folder keeps its name, which is why
        // the tap and the removal below still use cats.
        NamePreferences names = new NamePreferences(activity);
        assertEquals("Kittens", names.getPackName("cats"));
        assertEquals("Me", names.getPublisherName("cats"));
        View renamed = row(list, "Kittens");

        // A tap opens the pack.
        renamed.performClick();
        // Idling runs whatever the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("cats", open.getStringExtra("id"));

        // Remove asks first, then deletes the folder and refreshes the list and the count.
        renamed.findViewById(R.id.share_pack).performClick();
        // The row's share button opens the same menu as a long press, so remove is picked from it
        // as well.
        pick(R.string.remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for ten laid-out rows shows the list was refreshed after the confirm.
        listOf(activity, 10);
        assertFalse(new File(activity.getFilesDir(), "cats").exists());
        assertEquals(activity.getString(R.string.main_title) + " (10)", activity.getTitle().toString());
    }

    @Test
    public void sharePackSendsTheZipToWhatsApp() throws Exception {
        MainActivity activity = TestSupport.startApp();
        RecyclerView list = listOf(activity, 11);
        row(list, "dogs").findViewById(R.id.share_pack).performClick();
        pick(R.string.share_pack);

        // With activity checks off, the explicit intent to com.whatsapp is recorded even though no
        // such app is installed.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The stream is a FileProvider uri under the shared path, named after the pack id with
        // .stickerpack appended; the file itself is written to files/shared.
        assertEquals(Uri.parse("content://fenlario.com.stickers/shared/dogs.stickerpack"),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(
                new File(activity.getFilesDir(), "shared/dogs.stickerpack")))) {
            // The zip must hold exactly the files of the pack folder with no directory prefix,
            // neither more nor fewer.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList(new File(activity.getFilesDir(), "dogs").list())), entries);

        // Without WhatsApp the app link is shared instead, with any app that takes text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // From here an intent nothing resolves would throw, so a fake installed app that takes
        // text/plain ACTION_SEND gives the fallback share something to resolve to.
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.messages";
        messages.activityInfo.name = "Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
        row(list, "dogs").performLongClick();
        pick(R.string.share_pack);
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        // The fallback intent has no package, so any text handler can take it; its text ends with
        // details?id= and the app's package.
        assertNull(link.getPackage());
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=fenlario.com.stickers"));
    }

    /** Waits until the list holds count packs and lays its rows out. */
    private RecyclerView listOf(MainActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Both counts are needed: the adapter can hold count items before RecyclerView has laid
        // out that many rows, and findRow only sees laid-out children; the tall screen in @Config
        // lets all eleven be laid out at once.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() == count);
        return list;
    }

    private View row(RecyclerView list, String name) {
        // A renamed or reloaded row can take a few looper turns to show its new name; once it is
        // there the second search returns it.
        TestSupport.idleUntil(() -> findRow(list, name) != null);
        return findRow(list, name);
    }

    private View findRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the visible name, which is the saved pack name or else the folder name.
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        return null;
    }

    /** Picks the item with this text in the open pack menu. */
    private void pick(int option) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        String text = RuntimeEnvironment.getApplication().getString(option);
        // Items are matched by their displayed text, so the option's string must equal the menu
        // entry exactly.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (text.equals(menu.getListView().getItemAtPosition(i).toString())) {
                // performItemClick with a null view runs the dialog's item listener for position
                // i, and idling then runs what the listener posted.
                menu.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing here tells a missing option apart from a click that did nothing.
        throw new AssertionError("no menu item " + text);
    }
}
