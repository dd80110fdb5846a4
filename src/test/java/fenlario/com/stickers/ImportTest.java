/*
 * Imports a .stickerpack file the way another app would open it. A FileProvider content URI goes
 * into a VIEW intent, and the test checks that the manifest resolves that intent to
 * ImportActivity. A valid zip becomes a pack named after the file, and backing out deletes the new
 * pack. A file that is not a zip only shows a toast, and it leaves any pack already under that
 * name untouched.
 */
package fenlario.com.stickers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** A .stickerpack file opened from another app (a VIEW intent on a content URI). */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * The application's files dir is where the tests write their source stickers and the shared
     * .stickerpack files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps the files dir of an earlier test. */
    @Before
    public void resetFileProvider() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private ImportActivity open(File file) {
        // The authority passed is the package name, and the file must lie under a path the app's
        // FileProvider exposes. The type is a generic binary type, so the intent filter has to
        // match on the URI and not on a sticker-specific MIME type.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName(), file);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
        assertEquals(ImportActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(ImportActivity.class, view).setup().get();
    }

    @Test
    public void importsAZipAndOpensThePack() throws Exception {
        // A two-sticker pack "src" is exported to cats.stickerpack. The import must rebuild both
        // stickers under the id "import" plus the absolute hash of "cats". That id comes from the
        // file name without its extension.
        StickerMenuTest.sticker(new File(app.getFilesDir(), "src/a.webp"), Color.RED);
        StickerMenuTest.sticker(new File(app.getFilesDir(), "src/b.webp"), Color.BLUE);
        File zip = new File(app.getFilesDir(), "shared/cats.stickerpack");
        zip.getParentFile().mkdirs();
        StickerPack.create(app, "src").exportTo(app, zip);

        ImportActivity act = open(zip);
        TestSupport.idleUntil(act::isFinishing);
        String id = "import" + Math.abs("cats".hashCode());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewPackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("id"));
        assertEquals(2, StickerPack.create(app, id).getStickerCount());

        // backing out of a new import removes the pack it made
        act.onBackPressed();
        // Backing out deletes the whole directory of the new pack and returns to MainActivity.
        assertFalse(new File(app.getFilesDir(), id).exists());
        assertEquals(MainActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFileThatIsNoZipIsAnError() throws Exception {
        // The file's text is not a zip, so the import must fail. It shows the "Import error"
        // toast, starts no screen and leaves no pack directory for "bad".
        File bad = new File(app.getFilesDir(), "shared/bad.stickerpack");
        bad.getParentFile().mkdirs();
        Files.write(bad.toPath(), "no zip here".getBytes());

        ImportActivity act = open(bad);
        TestSupport.idleUntil(act::isFinishing);
        assertEquals("Import error", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "import" + Math.abs("bad".hashCode())).exists());
        assertNull(shadowOf(act).getNextStartedActivity());

        // a failed import under the name of an earlier one keeps the earlier pack
        File earlier = new File(app.getFilesDir(), "import" + Math.abs("bad".hashCode()) + "/a.webp");
        StickerMenuTest.sticker(earlier, Color.RED);
        TestSupport.idleUntil(open(bad)::isFinishing);
        assertTrue(earlier.exists());
    }
}
