package cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FaceSwapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void swapWritesA512WebpAndErrorsNameTheStyle() throws Exception {
        write(Color.BLUE, Bitmap.CompressFormat.PNG, new File(folder.newFolder("faceswap"), "hero.png"));
        File src = write(Color.RED, Bitmap.CompressFormat.JPEG, folder.newFile("face.jpg"));
        File dst = new File(folder.getRoot(), "out.webp");

        FaceSwapClient.getInstance().swapFace(server.getHost(), src, dst, "hero");

        assertEquals("WEBP", new String(Files.readAllBytes(dst.toPath()), 8, 4, "US-ASCII"));
        Bitmap result = BitmapFactory.decodeFile(dst.getPath());
        assertEquals(512, result.getWidth());
        assertEquals(512, result.getHeight());
        assertTrue(Color.red(result.getPixel(256, 256)) > 200); // the posted face

        try {
            FaceSwapClient.getInstance().swapFace(server.getHost(), src, new File(folder.getRoot(), "x.webp"), "nosuchstyle");
            fail();
        } catch (Exception e) {
            assertEquals("nosuchstyle", e.getMessage());
        }
    }

    private static File write(int color, Bitmap.CompressFormat format, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }
}
