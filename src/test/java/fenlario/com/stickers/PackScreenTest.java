/*
 * Robolectric tests for ViewPackActivity and ViewStickerActivity, started with the same extras the
 * app uses. makePack writes 512x512 WebP stickers straight into files/<id>, open starts the screen
 * and waits for its title, and next reads the queue of activities started for a result while
 * skipping request code 846. With these the tests check the add-to-WhatsApp intents and how each
 * result is handled, the chooser shown once handler has installed two answering apps, the menu and
 * back button, the backup button's blinking, and the sticker viewer. After each test
 * FileProvider's cached roots are cleared.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quasanix.android.webpandroid.encoder.WebPAnimEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The pack screen (ViewPackActivity) and the sticker viewer, opened as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
public class PackScreenTest {

    /**
     * The action every add request must carry; handler registers its fake apps for exactly this
     * action.
     */
    private static final String ENABLE = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps each test's files dir in a static cache; the next test has another. */
    @After
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void gridTitleAndTheFirstOpenOffer() throws Exception {
        makePack("p1", 3);
        // The saved name, not the folder id, is what the title shows, followed by the sticker
        // count.
        new NamePreferences(app).setPackName("p1", "Party");
        ViewPackActivity activity = open("p1");
        assertEquals("Party (3)", text(activity, R.id.title));
        // makePack writes single-frame stickers, so the type line reads static.
        assertEquals("static", text(activity, R.id.type));

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // A 3-sticker pack still gets 30 cells: the stickers fill cells 0 to 2 and the add view
        // shows in cells 3 to 29.
        assertEquals(30, grid.getAdapter().getItemCount());
        // All 30 cells must be laid out, which the 1400dp tall screen allows, and the first image
        // loaded before visibility is checked.
        TestSupport.idleUntil(() -> grid.getChildCount() == 30
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        for (int i = 0; i < 30; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(i < 3, cell.findViewById(R.id.image).getVisibility() == View.VISIBLE);
            assertEquals(i >= 3, cell.findViewById(R.id.add_sticker).getVisibility() == View.VISIBLE);
        }

        // The first open offers the pack to WhatsApp; a later open does not.
        IntentForResult offer = next(activity);
        // The offer carries the pack id, the content provider's authority and the saved name, not
        // the id.
        assertEquals(ENABLE, offer.intent.getAction());
        assertEquals("p1", offer.intent.getStringExtra("sticker_pack_id"));
        assertEquals("fenlario.com.stickers.stickercontentprovider", offer.intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Party", offer.intent.getStringExtra("sticker_pack_name"));
        // A new screen for the same pack makes no offer, so the first-open state outlives the
        // earlier activity.
        ViewPackActivity again = open("p1");
        assertNull(next(again));

        // A pack of animated stickers says so.
        File animated = new File(app.getFilesDir(), "a1/0.webp");
        // a1 gets a single sticker made of two frames, which is what makes the screen call the
        // pack animated.
        animated.getParentFile().mkdirs();
        WebPAnimEncoder encoder = new WebPAnimEncoder();
        encoder.addFrame(0, sticker(0));
        encoder.addFrame(100, sticker(1));
        encoder.assemble(app, 200, Uri.fromFile(animated));
        assertEquals("animated", text(open("a1"), R.id.type));
    }

    @Test
    public void addToWhatsAppAndItsResults() throws Exception {
        makePack("p2", 3);
        File broken = new File(app.getFilesDir(), "p2/9.webp");
        // 300 zero bytes give a file named like a sticker that does not decode, the one the
        // validation error below names.
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[300]);
        }
        ViewPackActivity activity = open("p2");
        next(activity); // the first-open offer

        // One handler or none: the implicit intent; OK opens AddedActivity.
        activity.findViewById(R.id.add_to_whatsapp).performClick();
        // next skips the storage permission request, so the first remaining entry is the add
        // intent.
        IntentForResult add = next(activity);
        assertEquals(ENABLE, add.intent.getAction());
        // With at most one answering app the intent has no package and the system picks the
        // handler.
        assertNull(add.intent.getPackage());
        assertEquals(200, add.requestCode);
        // receiveResult finds the request code from the matching intent; RESULT_OK starts
        // AddedActivity with the pack id under the packId extra, not id.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
        Intent added = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddedActivity.class.getName(), added.getComponent().getClassName());
        assertEquals("p2", added.getStringExtra("packId"));

        // Cancelled with a validation error: the unreadable sticker goes and the error is told.
        activity.findViewById(R.id.add_to_whatsapp).performClick();
        add = next(activity);
        // This error text names 9.webp; the screen deletes that file, shows the text as a toast
        // and reloads, so the title reads 3 again.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("validation_error", "sticker 9.webp is broken"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broken.exists());
        assertTrue(ShadowToast.showedToast("sticker 9.webp is broken"));
        TestSupport.idleUntil(() -> "p2 (3)".equals(text(activity, R.id.title)));
        activity.findViewById(R.id.add_to_whatsapp).performClick();
        add = next(activity);
        // This error text gets a dialog with the fixed error_adding_sticker_pack message rather
        // than a toast of the text.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("validation_error", "animated stickers are not supported yet."));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_adding_sticker_pack), message.getText().toString());

        // Two handlers: a chooser of app names.
        handler("com.whatsapp", "WhatsApp");
        // With two answering apps a tap shows a list of their labels instead of starting an
        // intent; the test expects them in the order they were added.
        handler("com.whatsapp.w4b", "WA Business");
        activity.findViewById(R.id.add_to_whatsapp).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WhatsApp", chooser.getListView().getItemAtPosition(0).toString());
        assertEquals("WA Business", chooser.getListView().getItemAtPosition(1).toString());
        // Picking row 1 sends the add intent to that app's package with the same pack extras.
        chooser.getListView().performItemClick(null, 1, 1);
        add = next(activity);
        assertEquals("com.whatsapp.w4b", add.intent.getPackage());
        assertEquals("p2", add.intent.getStringExtra("sticker_pack_id"));
    }

    @Test
    public void menuAndBack() throws Exception {
        makePack("p3", 3);
        ViewPackActivity activity = open("p3");
        // Drains the first-open offer so later queue reads see only what the menu starts.
        next(activity);

        // Share is sent straight to com.whatsapp with text that contains the app's package id.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=fenlario.com.stickers"));

        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_export_pack);
        Intent export = shadowOf(activity).getNextStartedActivity();
        // Export writes a non-empty shared/p3.stickerpack and streams it through its FileProvider
        // uri.
        assertEquals(Uri.parse("content://fenlario.com.stickers/shared/p3.stickerpack"), export.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(app.getFilesDir(), "shared/p3.stickerpack").length() > 0);
        // a pack with no stickers asks for more instead of being exported
        shadowOf(activity).clearNextStartedActivities();
        // An empty pack created outside the screen; exporting it starts nothing and shows the
        // add_more message instead.
        activity.exportStickerPack(StickerPack.create(app, "empty"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.add_more),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Back: a screen that is its task's root opens MainActivity first.
        activity.onBackPressed();
        // The screen built here counts as its task's root, so back starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ViewPackActivity inTask = open("p3");
        // Once marked as not the root, the custom back button only finishes and starts nothing.
        shadowOf(inTask).setIsTaskRoot(false);
        shadowOf(inTask).clearNextStartedActivities();
        inTask.findViewById(R.id.custom_back_button).performClick();
        assertTrue(inTask.isFinishing());
        assertNull(shadowOf(inTask).getNextStartedActivity());

        ViewPackActivity removing = open("p3");
        shadowOf(removing).clickMenuItem(R.id.action_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the removal deletes the pack folder and closes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(app.getFilesDir(), "p3").exists());
        assertTrue(removing.isFinishing());
    }

    @Test
    public void backupButtonBlinksUntilTheScreenIsDestroyed() throws Exception {
        // The test turns enableBackups on and stores a stickerNumber of 4 in ccc2 before the
        // screen starts, then expects the backup button shown.
        FirebaseRemoteConfig.setFetchedValues(Map.of("enableBackups", "true"));
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        app.getSharedPreferences("ccc2", 0).edit().putInt("stickerNumber", 4).commit();
        makePack("p5", 3);
        ActivityController<ViewPackActivity> screen = Robolectric.buildActivity(ViewPackActivity.class,
                new Intent(app, ViewPackActivity.class).putExtra("id", "p5")).setup();
        ViewPackActivity activity = screen.get();
        // Two seconds of looper time let the blink run more than two steps; tickCount counts them.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The flag is cleared again after start, yet the button stays visible, so the screen reads
        // the flag when it starts.
        FirebaseRemoteConfig.setFetchedValues(Map.of());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backup).getVisibility());
        assertTrue(activity.tickCount > 2);

        screen.pause().stop().destroy();
        int ticks = activity.tickCount;
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After destroy at most one more step may run; more would mean the blink kept rescheduling
        // itself on a dead screen.
        assertTrue(activity.tickCount <= ticks + 1);
    }

    @Test
    public void stickerViewerShowsTheFileAndClosesWithoutIt() throws Exception {
        makePack("p4", 1);
        File sticker = new File(app.getFilesDir(), "p4/0.webp");
        // The file extra is a File passed as a Serializable; the viewer loads that image into
        // R.id.image.
        ViewStickerActivity viewer = Robolectric.buildActivity(ViewStickerActivity.class,
                new Intent(app, ViewStickerActivity.class).putExtra("file", sticker)).setup().get();
        ImageView image = viewer.findViewById(R.id.image);
        TestSupport.idleUntil(() -> image.getDrawable() != null);
        assertFalse(viewer.isFinishing());
        // With no file extra the viewer finishes right away.
        assertTrue(Robolectric.buildActivity(ViewStickerActivity.class).setup().get().isFinishing());
    }

    /** Opens the pack screen as the app does (extra `id`) and waits for the pack to load. */
    private ViewPackActivity open(String id) {
        ViewPackActivity screen = Robolectric.buildActivity(ViewPackActivity.class,
                new Intent(app, ViewPackActivity.class).putExtra("id", id)).setup().get();
        TestSupport.idleUntil(() -> text(screen, R.id.title).length() > 0);
        return screen;
    }

    /** The next screen the activity started for a result, past the storage permission request. */
    private static IntentForResult next(Activity activity) {
        IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode == 846);
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Writes count 512x512 WebP stickers into files/<id>. */
    private void makePack(String id, int count) throws Exception {
        File dir = new File(app.getFilesDir(), id);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".webp"))) {
                // Lossy WebP at quality 80; every index draws a different picture, so the files
                // differ.
                sticker(i).compress(Bitmap.CompressFormat.WEBP, 80, out);
            }
        }
    }

    private static Bitmap sticker(int i) {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Red grows by 40 per index and the radius by 40: index 2 gives rgb(80,120,200) with a 180
        // px circle.
        paint.setColor(Color.rgb(40 * i, 120, 200));
        canvas.drawCircle(256, 256, 100 + 40 * i, paint);
        paint.setTextSize(80);
        paint.setColor(Color.BLACK);
        canvas.drawText("sticker " + i, 60, 280, paint);
        return bitmap;
    }

    /** Installs an app that answers WhatsApp's add-pack action. */
    private void handler(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Installing the package gives the chooser an app whose label comes from
        // nonLocalizedLabel.
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Add";
        // The shared applicationInfo lets the label be read from the resolve info as well.
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        // Each call adds one more resolve info for ENABLE, so two calls give two handlers.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ENABLE), resolve);
    }
}
