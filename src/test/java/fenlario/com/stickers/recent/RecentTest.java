package fenlario.com.stickers.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.StickerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenlario.com.stickers.R;
import fenlario.com.stickers.StickerPack2;
import fenlario.com.stickers.TestSupport;
import fenlario.com.stickers.ViewPackActivity;

/**
 * The image picker: gallery rows from MediaStore (or Downloads), selection, Next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecentTest {

    /** The device's MediaStore: rows inserted through the ContentResolver, files opened by _data. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = projection[c].equals("_id") ? i + 1 : rows.get(i).get(projection[c]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data"));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File png(File dir, String name, int colour) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void addImage(String title, String mime, long date, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.DATE_ADDED, date);
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Opens the picker and answers its permission request as the user would. */
    static RecentActivity open(boolean grant) {
        RecentActivity activity = Robolectric.buildActivity(RecentActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(StickerActivity.permissions()), Arrays.asList(asked));
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(846, asked, results);
        return activity;
    }

    private static RecyclerView grid(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.galleryList);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static int colour(File webp) {
        Bitmap bitmap = BitmapFactory.decodeFile(webp.getPath());
        assertEquals(512, bitmap.getWidth());
        assertEquals(512, bitmap.getHeight());
        return bitmap.getPixel(256, 256);
    }

    @Test
    public void galleryNewestFirstAndSeveralMakeAPackInTapOrder() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        addImage("old", "image/jpeg", 100, png(dir, "old.png", Color.RED));
        addImage("asp_123", "image/png", 300, png(dir, "asp.png", Color.BLACK));
        addImage("anim", "image/gif", 400, png(dir, "anim.png", Color.BLACK));
        addImage("new", "image/png", 200, png(dir, "new.png", Color.BLUE));
        png(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cropped"), "cut.png", Color.GREEN);

        RecentActivity activity = open(true);
        RecyclerView list = grid(activity, 2);
        RecyclerView cropped = activity.findViewById(R.id.cropped_list);
        TestSupport.idleUntil(() -> cropped.getAdapter().getItemCount() == 1);

        tap(list, 1);
        tap(list, 0);
        Button next = activity.findViewById(R.id.next);
        assertEquals("Next (2)", next.getText().toString());
        next.performClick();

        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), started.getComponent().getClassName());
        String id = started.getStringExtra("id");
        assertTrue(id, id.matches("multiple\\d+"));
        File[] stickers = StickerPack2.create(activity, id).getDirectory(activity).listFiles((d, n) -> n.endsWith(".webp"));
        assertEquals(2, stickers.length);
        Arrays.sort(stickers, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        assertTrue(Color.red(colour(stickers[0])) > 240 && Color.blue(colour(stickers[1])) > 240);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsWhenMediaStoreIsEmptyOneReturnedAndThirtyAtMost() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (int i = 0; i < 31; i++) {
            png(downloads, "d" + i + ".png", Color.rgb(i, 0, 0)).setLastModified(100000L * (i + 1));
        }
        png(downloads, "x.gif", Color.BLACK);

        RecentActivity activity = open(true);
        RecyclerView list = grid(activity, 31);
        Button next = activity.findViewById(R.id.next);
        next.performClick();
        assertEquals(activity.getString(R.string.select_image), ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 31; i++) {
            tap(list, i);
        }
        TestSupport.idleUntil(() -> "30 MAX".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Next (30)", next.getText().toString());
        for (int i = 1; i < 30; i++) {
            tap(list, i);
        }
        assertEquals("Next (1)", next.getText().toString());

        next.performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra("type", 0));
        assertEquals(Uri.fromFile(new File(downloads, "d30.png")), result.getData());
    }

    @Test
    public void deniedPermissionToasts() {
        RecentActivity activity = open(false);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Permission!", ShadowToast.getTextOfLatestToast());
        RecyclerView list = activity.findViewById(R.id.galleryList);
        assertEquals(null, list.getAdapter());
    }
}
