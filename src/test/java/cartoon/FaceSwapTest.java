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

/**
 * The face swap against the stub face-swap host: the result is a 512x512 WebP; an error names the style.
 */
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
        new File(folder.getRoot(), "faceswap").mkdir();
        write(Color.BLUE, 300, Bitmap.CompressFormat.PNG, new File(folder.getRoot(), "faceswap/hero.png"));
        File src = write(Color.RED, 200, Bitmap.CompressFormat.JPEG, folder.newFile("face.jpg"));
        File dst = new File(folder.getRoot(), "out.webp");

        FaceSwapClient.getInstance().swapFace(server.getHost(), src, dst, "hero");

        byte[] data = Files.readAllBytes(dst.toPath());
        assertEquals("WEBP", new String(data, 8, 4, "US-ASCII"));
        Bitmap result = BitmapFactory.decodeFile(dst.getPath());
        assertEquals(512, result.getWidth());
        assertEquals(512, result.getHeight());
        // the face in the middle of the template
        assertTrue(Color.red(result.getPixel(256, 256)) > 200 && Color.blue(result.getPixel(256, 256)) < 60);
        assertTrue(Color.blue(result.getPixel(10, 10)) > 200 && Color.red(result.getPixel(10, 10)) < 60);

        try {
            FaceSwapClient.getInstance().swapFace(server.getHost(), src, new File(folder.getRoot(), "x.webp"), "nosuchstyle");
            fail();
        } catch (Exception e) {
            assertEquals("nosuchstyle", e.getMessage());
        }
    }

    private static File write(int color, int size, Bitmap.CompressFormat format, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }
}
