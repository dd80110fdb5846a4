package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.quasanix.android.webpandroid.encoder.WebPAnimEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void tellsAnimatedFromStillWebp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        File still = new File(context.getCacheDir(), "still.webp");
        try (FileOutputStream out = new FileOutputStream(still)) {
            frame.compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, out);
        }
        File animated = new File(context.getCacheDir(), "animated.webp");
        WebPAnimEncoder encoder = new WebPAnimEncoder();
        encoder.addFrame(0, frame);
        frame.eraseColor(Color.RED);
        encoder.addFrame(100, frame);
        encoder.assemble(context, 200, Uri.fromFile(animated));

        assertFalse(FileUtils.isAnimatedWebp(still));
        assertTrue(FileUtils.isAnimatedWebp(animated));
    }
}
