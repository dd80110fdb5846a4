/*
 * Builds packs as folders of generated WebP stickers in the files dir, opens ViewPackActivity on
 * one of them, and works through the five-item menu that a tap on a sticker opens. Edit, move and
 * share are checked through the intents they start, and removal and the tray icon through the
 * files left on disk. The move test then runs MoveActivity on the started intent to check which
 * packs are offered and where the file ends up. sticker() is shared with ProviderTest.
 */
package fenlario.com.stickers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The menu of a sticker in the pack screen: edit, remove, move, share, tray icon. */
@RunWith(RobolectricTestRunner.class)
public class StickerMenuTest {

    /**
     * Both the files dir and the content resolver come from this context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps the files dir of an earlier test. */
    @Before
    public void resetFileProvider() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A 512x512 WebP of one main colour, striped to weigh over 100 bytes. */
    static void sticker(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(color);
        Paint p = new Paint();
        // Forty 4-pixel stripes, one every 12 pixels across the top 60 rows, add detail to the
        // file; the centre and the area below keep the main colour, which the pixel checks read.
        for (int i = 0; i < 40; i++) {
            p.setColor(Color.rgb(i * 6, 255 - i * 6, i * 3));
            c.drawRect(i * 12, 0, i * 12 + 4, 60, p);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.WEBP, 80, out);
        }
    }

    private ViewPackActivity openPack(String id) {
        ViewPackActivity act = Robolectric.buildActivity(ViewPackActivity.class,
                new Intent(app, ViewPackActivity.class).putExtra("id", id)).setup().get();
        RecyclerView grid = act.findViewById(R.id.recyclerView);
        // The grid has cells and the title is set only once the pack has loaded in the background.
        TestSupport.idleUntil(() -> grid.getChildCount() > 0
                && ((TextView) act.findViewById(R.id.title)).getText().length() > 0);
        // Setup may start activities; clearing them makes the menu's intent the next one taken.
        shadowOf(act).clearNextStartedActivities();
        return act;
    }

    /** Taps sticker `pos` and picks menu item `which`. */
    private void pick(ViewPackActivity act, int pos, int which) {
        RecyclerView grid = act.findViewById(R.id.recyclerView);
        grid.getChildAt(pos).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Five items, in the order the tests use: 0 edit, 1 remove, 2 move, 3 share, 4 tray icon.
        assertEquals(5, menu.getListView().getAdapter().getCount());
        // The position is passed as both the position and the id of the clicked item.
        menu.getListView().performItemClick(null, which, which);
        TestSupport.idleUntil(() -> true);
    }

    private static int centre(View cell) {
        Drawable shown = ((ImageView) cell.findViewById(R.id.image)).getDrawable();
        // Returns 0 while no bitmap is shown, so idleUntil checks keep waiting instead of failing.
        if (!(shown instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private File pack(String id, int count) throws Exception {
        File dir = new File(app.getFilesDir(), id);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // Files are named a, b, c and so on, and colours cycle red, green, blue: a three-sticker
        // pack has a red a, a green b and a blue c.
        for (int i = 0; i < count; i++) sticker(new File(dir, (char) ('a' + i) + ".webp"), colors[i % 3]);
        return dir;
    }

    @Test
    public void editRemoveShareAndTrayIcon() throws Exception {
        File dir = pack("p1", 3);
        ViewPackActivity act = openPack("p1");

        // a sticker rewritten at its path shows anew when the grid rebinds
        RecyclerView grid = act.findViewById(R.id.recyclerView);
        // The grid first shows the red centre of a.webp; after the file is rewritten blue at the
        // same path and the adapter rebinds, the blue centre must show.
        TestSupport.idleUntil(() -> Color.red(centre(grid.getChildAt(0))) > 200);
        sticker(new File(dir, "a.webp"), Color.BLUE);
        grid.getAdapter().notifyDataSetChanged();
        TestSupport.idleUntil(() -> Color.blue(centre(grid.getChildAt(0))) > 200);

        pick(act, 0, 0);
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(dir, "a.webp")), edit.getParcelableExtra("tmpFile"));
        // Edit starts EditActivity with the sticker's file URI and the pack itself.
        assertEquals("p1", ((StickerPack) edit.getParcelableExtra("stickerPack")).identifier);

        pick(act, 2, 4);
        Bitmap tray = BitmapFactory.decodeFile(new File(dir, "tray.png").getPath());
        // Item 4 on the third sticker makes tray.png from the blue c.webp: 96 pixels wide, blue
        // below the scaled-down stripes, and the pack version goes to 2.
        assertEquals(96, tray.getWidth());
        assertTrue(Color.blue(tray.getPixel(48, 80)) > 200 && Color.green(tray.getPixel(48, 80)) < 50);
        assertEquals(2, StickerPack.create(app, "p1").getVersion(app));

        pick(act, 1, 3);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Share converts b.webp to a PNG under the FileProvider authority and wraps it in a
        // chooser.
        assertEquals("content://fenlario.com.stickers/shared/b.png", png.toString());
        Bitmap shared = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(png));
        // The sampled point lies below the stripes, so it shows b's main colour, green.
        assertTrue(Color.green(shared.getPixel(256, 300)) > 200 && Color.blue(shared.getPixel(256, 300)) < 50);

        pick(act, 0, 1);
        assertFalse(new File(dir, "a.webp").exists());
        // Item 1 deletes a.webp, and the title count drops to two.
        assertEquals("p1 (2)", ((TextView) act.findViewById(R.id.title)).getText().toString());

        // a tap on an empty cell asks for more stickers instead of opening the menu
        ((RecyclerView) act.findViewById(R.id.recyclerView)).getChildAt(2).performClick();
        TestSupport.idleUntil(() -> true);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.add_more), message.getText().toString());
    }

    @Test
    public void moveListsPacksOfTheSameKindAndMoves() throws Exception {
        // Four folders: the source p1 with two stickers, "other" with one, "full" with 30 and
        // "empty" with none.
        pack("p1", 2);
        pack("other", 1);
        pack("full", 30);
        new File(app.getFilesDir(), "empty").mkdir();
        new NamePreferences(app).setPackName("other", "Other pack");
        ViewPackActivity act = openPack("p1");

        // Item 2 moves the sticker at position 1, b.webp.
        pick(act, 1, 2);
        Intent move = shadowOf(act).getNextStartedActivity();
        MoveActivity mover = Robolectric.buildActivity(MoveActivity.class, move).setup().get();
        RecyclerView list = mover.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> list.getChildCount() > 0);
        // Only "other" is offered; p1 as the source, "full" and "empty" are all left out.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.name);
        assertEquals("Other pack", name.getText().toString());

        list.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Moved to Other pack", ShadowToast.getTextOfLatestToast());
        // The file keeps its name in the target folder and leaves p1, and then MainActivity is
        // started.
        assertTrue(new File(app.getFilesDir(), "other/b.webp").exists());
        assertFalse(new File(app.getFilesDir(), "p1/b.webp").exists());
        assertEquals(MainActivity.class.getName(),
                shadowOf(mover).getNextStartedActivity().getComponent().getClassName());

        // Move keeps the file name: no two bundled packs may share one
        java.util.Set<String> names = new java.util.HashSet<>();
        // Every file name across the decor folders must be unique; add returns false on a repeat,
        // which fails with that name.
        for (String p : app.getAssets().list("decor")) for (String n : app.getAssets().list("decor/" + p)) assertTrue(n, names.add(n));
    }
}
