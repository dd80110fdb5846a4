/*
 * Robolectric tests of FaceSwapClient and CartoonImageCache against a StubServer serving a
 * temporary folder. The face swap test puts a style image under "faceswap/" and checks that a swap
 * writes a 512 by 512 WebP showing the posted face, and that an unknown style fails with its name
 * as the message. The cartoon test drives the asynchronous cache through a CompletableFuture and
 * expects a decodable file for an image and an exception, never an empty file, for text.
 */
package cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
        // The style image is blue and the face red, so a red centre in the output shows the face
        // was used.
        write(Color.BLUE, Bitmap.CompressFormat.PNG, new File(folder.newFolder("faceswap"), "hero.png"));
        File src = write(Color.RED, Bitmap.CompressFormat.JPEG, folder.newFile("face.jpg"));
        File dst = new File(folder.getRoot(), "out.webp");

        FaceSwapClient.getInstance().swapFace(server.getHost(), src, dst, "hero");

        // Bytes 8 to 11 of a RIFF file name its type.
        assertEquals("WEBP", new String(Files.readAllBytes(dst.toPath()), 8, 4, "US-ASCII"));
        Bitmap result = BitmapFactory.decodeFile(dst.getPath());
        assertEquals(512, result.getWidth());
        assertEquals(512, result.getHeight());
        assertTrue(Color.red(result.getPixel(256, 256)) > 200); // the posted face

        try {
            // The second swap writes to a separate file, so the first output is not touched.
            FaceSwapClient.getInstance().swapFace(server.getHost(), src, new File(folder.getRoot(), "x.webp"), "nosuchstyle");
            fail();
        } catch (Exception e) {
            assertEquals("nosuchstyle", e.getMessage());
        }
    }

    @Test
    public void cartoonStyleFromTheServerOrAnErrorNeverAnEmptyFile() throws Exception {
        File style = (File) cartoon(write(Color.RED, Bitmap.CompressFormat.PNG, folder.newFile("face.png")));
        assertNotNull(BitmapFactory.decodeFile(style.getPath()));
        File text = folder.newFile("face.txt");
        Files.write(text.toPath(), "no image".getBytes());
        assertTrue(cartoon(text) instanceof Exception); // the server answers 400
    }

    /**
     * Returns the File on success or the Exception on error, so either result is checked through
     * one value; the 30-second limit makes a missing callback fail the test instead of hanging it.
     */
    private Object cartoon(File origin) throws Exception {
        CompletableFuture<Object> got = new CompletableFuture<>();
        CartoonImageCache.getInstance(RuntimeEnvironment.getApplication()).loadAsync(server.getHost(), RuntimeEnvironment.getApplication(),
                Uri.fromFile(origin), "code", "repainting", new CartoonImageCache.Callback() {
                    public void onSuccess(File file) { got.complete(file); }
                    public void onError(Exception e) { got.complete(e); }
                });
        return got.get(30, TimeUnit.SECONDS);
    }

    /**
     * Writes a 200 by 200 bitmap of one colour in the given format and returns the same file.
     */
    private static File write(int color, Bitmap.CompressFormat format, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }
}
