/*
 * Exercises RecentActivity, the image picker, against an in-memory MediaStore and files on the
 * emulated disk. Its grid lists still images newest first, selection is capped at 30 and kept in
 * tap order, and Next either builds a multi-sticker pack or returns the single pick. When remote
 * config switches the cartoon filter on and a stub server acts as host, a picked image is offered
 * styles, some only when it shows a person. GPUImage is shadowed because Robolectric has no
 * OpenGL.
 */
package fenlario.com.stickers.recent;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import fenlario.com.stickers.R;
import fenlario.com.stickers.TestSupport;
import fenlario.com.stickers.ViewPackActivity;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import server.StubServer;

/** The image picker and, with enable_cartoon_filter on, the face styles of a picked image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RecentTest.NoGlGPUImage.class,
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class RecentTest {

    /** The device's MediaStore: rows inserted through the ContentResolver, files read from _data. */
    public static class Media extends ContentProvider {
        /**
         * Holds every inserted ContentValues in insertion order; a row's id is its index plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /**
         * Ignores the uri's table and appends the row. The returned uri ends in the new row count,
         * so the third insert gives id 3.
         */
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Selection, arguments and sort order are ignored, so rows come back in insertion order
         * and any newest-first order must come from the picker. Column 0 always gets the row id,
         * whatever its name, and a column with no stored value reads as null.
         */
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) row[c] = c == 0 ? i + 1 : rows.get(i).get(columns[c]);
                cursor.addRow(row);
            }
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The uri's id picks the row, and that row's _data path names the file. The file is
            // opened read-only whatever mode is asked.
            File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data"));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** A 400x500 PNG of one colour, or a person (head, body and a speck apart) on it. */
    private static File png(File file, int colour, boolean person) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        if (person) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            // The head is a circle centred at (200,130) with radius 70. The body spans 110..290 by
            // 200..480. A 6x6 speck at (10,490) sits apart from the body in the bottom-left
            // corner.
            canvas.drawCircle(200, 130, 70, paint);
            canvas.drawRect(110, 200, 290, 480, paint);
            canvas.drawRect(10, 490, 16, 496, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Inserts through the ContentResolver, so rows only reach Media once it is registered under
     * MediaStore.AUTHORITY.
     */
    private static void addImage(String title, String mime, long date, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.DATE_ADDED, date);
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Opens the picker and answers its storage permission request as the user would. */
    private static RecentActivity open(boolean grant) {
        RecentActivity act = Robolectric.buildActivity(RecentActivity.class).setup().get();
        // The permissions the activity asked for on creation; granting them to the application
        // makes later checks pass.
        String[] asked = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        if (grant) shadowOf(getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        Arrays.fill(results, grant ? 0 : -1);
        // Delivers the answer directly, under the request code the test passes, as the system
        // would after its dialog.
        act.onRequestPermissionsResult(846, asked, results);
        shadowOf(act).clearNextStartedActivities(); // the system's permission screen
        return act;
    }

    /**
     * Waits until the adapter holds exactly count items, which marks loading as finished.
     */
    private static RecyclerView grid(RecentActivity act, int count) {
        RecyclerView list = act.findViewById(R.id.galleryList);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        // Items beyond the screen have no view holder until scrolled to, so the tap waits for one
        // to be bound.
        list.scrollToPosition(position);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void galleryNewestFirstAndSeveralMakeAPackInTapOrder() throws Exception {
        File dir = getApplication().getCacheDir();
        // The provider must be registered before the inserts below, or they would reach no Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        addImage("old", "image/jpeg", 100, png(new File(dir, "old.png"), Color.RED, false));
        // This png and the gif below are expected to stay out of the grid, which leaves 2 items.
        addImage("asp_123", "image/png", 300, png(new File(dir, "asp.png"), Color.BLACK, false));
        addImage("anim", "image/gif", 400, png(new File(dir, "anim.png"), Color.BLACK, false));
        // By DATE_ADDED, new (200) comes before old (100). Position 0 is therefore the blue image
        // and position 1 the red one.
        addImage("new", "image/png", 200, png(new File(dir, "new.png"), Color.BLUE, false));
        // A file in files/cropped is expected to fill the second list with one item.
        png(new File(getApplication().getFilesDir(), "cropped/cut.png"), Color.GREEN, false);

        RecentActivity act = open(true);
        RecyclerView list = grid(act, 2);
        RecyclerView cropped = act.findViewById(R.id.cropped_list);
        TestSupport.idleUntil(() -> cropped.getAdapter().getItemCount() == 1);
        TestSupport.screenshot(act, "recent");

        // Taps red, then blue; the pack's stickers must keep this order.
        tap(list, 1);
        tap(list, 0);
        Button next = act.findViewById(R.id.next);
        assertEquals("Next (2)", next.getText().toString());
        next.performClick();
        // Next has already been clicked, so this extra tap must change nothing.
        tap(list, 1); // ignored while the pack is built
        assertEquals("Next (2)", next.getText().toString());

        TestSupport.idleUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("id").matches("multiple\\d+"));
        File[] stickers = new File(act.getFilesDir(), started.getStringExtra("id")).listFiles((d, n) -> n.endsWith(".webp"));
        assertEquals(2, stickers.length);
        // Sorting by modification time recovers the order the stickers were written: red first,
        // then blue. Each is scaled to 512 pixels.
        Arrays.sort(stickers, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        Bitmap first = BitmapFactory.decodeFile(stickers[0].getPath());
        Bitmap second = BitmapFactory.decodeFile(stickers[1].getPath());
        assertTrue(first.getWidth() == 512 && second.getHeight() == 512);
        assertTrue(Color.red(first.getPixel(256, 256)) > 240 && Color.blue(second.getPixel(256, 256)) > 240);
    }

    @Test
    public void deniedThenDownloadsWhenMediaStoreIsEmptyAndThirtyAtMost() throws Exception {
        // Without permission the picker shows a toast and lists nothing.
        open(false);
        TestSupport.idleUntil(() -> "No Permission!".equals(ShadowToast.getTextOfLatestToast()));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // No MediaStore provider is registered in this test, so the grid is filled from Downloads.
        // Each d<i>.png gets a later time than the one before it, which makes d30 the newest.
        for (int i = 0; i < 31; i++) png(new File(downloads, "d" + i + ".png"), Color.RED, false).setLastModified(100000L * (i + 1));
        // Expected to be left out, so the grid holds 31 items.
        png(new File(downloads, "x.gif"), Color.BLACK, false);

        RecentActivity act = open(true);
        RecyclerView list = grid(act, 31);
        Button next = act.findViewById(R.id.next);
        // With nothing selected, Next only shows the select-image toast.
        next.performClick();
        assertEquals(act.getString(R.string.select_image), ShadowToast.getTextOfLatestToast());

        // Of these 31 taps, the thirty-first is refused with the 30 MAX toast.
        for (int i = 0; i < 31; i++) tap(list, i);
        TestSupport.idleUntil(() -> "30 MAX".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Next (30)", next.getText().toString());
        // Tapping positions 1 to 29 again deselects them, which leaves only position 0 selected.
        for (int i = 1; i < 30; i++) tap(list, i);
        assertEquals("Next (1)", next.getText().toString());

        // With one image selected, Next finishes with a result instead of building a pack.
        // Position 0 is the newest file, d30.png.
        next.performClick();
        assertTrue(act.isFinishing());
        Intent result = shadowOf(act).getResultIntent();
        // a gallery image keeps its own type (0), so the editor crops it first
        assertEquals(0, result.getIntExtra("type", -1));
        assertEquals(Uri.fromFile(new File(downloads, "d30.png")), result.getData());
    }

    /** No OpenGL under Robolectric: the bulge filter hands back its image. */
    @Implements(GPUImage.class)
    public static class NoGlGPUImage {
        /**
         * The bitmap last handed to setImage.
         */
        private Bitmap image;

        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected void setFilter(GPUImageFilter filter) {
        }

        @Implementation
        protected void setImage(Bitmap bitmap) {
            image = bitmap;
        }

        @Implementation
        protected Bitmap getBitmapWithFilterApplied() {
            // Returns an immutable copy of the stored image, so callers never receive the input
            // bitmap itself.
            return image.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only pick starts a server; in tests without it this stays null.
     */
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        // Empties the remote config values and activates them, so the cartoon flags do not reach
        // later tests.
        FirebaseRemoteConfig.setFetchedValues(Map.of());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /** The gallery app hands the picker a person on white (or white only). */
    private RecentActivity pick(boolean person) throws Exception {
        // The stub server, started on this test's temporary folder, stands in for the cartoon host
        // named in the remote config below.
        server = StubServer.start(folder.getRoot());
        FirebaseRemoteConfig.setFetchedValues(Map.of("enable_cartoon_filter", "true",
                "cartoon_host2", server.getHost(), "cartoon_sticker_code", "code1"));
        File file = png(folder.newFile(), Color.WHITE, person);
        RecentActivity act = open(true);
        // The select-image button starts the gallery app for a result; the test answers it with
        // the file's uri.
        act.findViewById(R.id.select_image).performClick();
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The style choices live in progressDialog, and its buttons row showing marks them as
        // ready.
        TestSupport.idleUntil(() -> act.progressDialog != null && view(act, R.id.buttons).isShown());
        return act;
    }

    private static View view(RecentActivity act, int id) {
        return act.progressDialog.findViewById(id);
    }

    /**
     * Each option view's tag holds the File of its style's image.
     */
    private static Bitmap tagged(RecentActivity act, int id) {
        return BitmapFactory.decodeFile(((File) view(act, id).getTag()).getPath());
    }

    @Test
    public void faceGivesBulgeStylesAndCartoonsFromTheHost() throws Exception {
        RecentActivity act = pick(true);
        // A person in the image brings options 5 and 6.
        assertTrue(view(act, R.id.option5).isShown() && view(act, R.id.option6).isShown());
        // Options 3 and 4 are ready only later, once their files are tagged.
        TestSupport.idleUntil(() -> view(act, R.id.option3).getTag() != null && view(act, R.id.option4).getTag() != null);

        // the mask's speck (bottom-left corner of the cut-out) is cleaned from the repainting only
        Bitmap repainting = tagged(act, R.id.option3);
        Bitmap threeD = tagged(act, R.id.option4);
        // The pixel at x=3, three rows above the bottom edge, falls in the speck's corner. The
        // repainting has cleared it, while a point 30 pixels higher in the middle is still body.
        // The 3D style keeps the speck.
        int bottom = repainting.getHeight() - 3;
        assertEquals(0, Color.alpha(repainting.getPixel(3, bottom)));
        assertTrue(Color.alpha(repainting.getPixel(repainting.getWidth() / 2, bottom - 30)) > 0);
        assertTrue(Color.alpha(threeD.getPixel(3, threeD.getHeight() - 3)) > 0);

        view(act, R.id.option3).performClick();
        Intent result = shadowOf(act).getResultIntent();
        // Picking a style finishes the picker at once with that style's file, typed 2 instead of
        // the 0 a gallery image gets.
        assertEquals(2, result.getIntExtra("type", 0));
        assertEquals(Uri.fromFile((File) view(act, R.id.option3).getTag()), result.getData());
    }

    @Test
    public void noFaceOffersOriginalAndMaskOnly() throws Exception {
        RecentActivity act = pick(false);
        // Without a person, neither option 5 nor the cartoon row appears.
        assertEquals(View.GONE, view(act, R.id.option5).getVisibility());
        assertEquals(View.GONE, view(act, R.id.cartoonized_images).getVisibility());
        view(act, R.id.option1).performClick();
        // Option 1 returns the original, still 400 pixels wide.
        assertEquals(400, BitmapFactory.decodeFile(shadowOf(act).getResultIntent().getData().getPath()).getWidth());
    }
}
