package fenlario.com.stickers.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import fenlario.com.stickers.R;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import fenlario.com.stickers.TestSupport;
import server.StubServer;

/**
 * Face styles: a picked image goes through the mask step and the style dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FaceStyleTest.NoGlGPUImage.class,
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class FaceStyleTest {

    /** Robolectric has no OpenGL (EGL is native): the bulge filter hands back the image it was given. */
    @Implements(GPUImage.class)
    public static class NoGlGPUImage {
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
            return image.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubServer.start(folder.getRoot());
        Map<String, String> config = new HashMap<>();
        config.put("enable_cartoon_filter", "true");
        config.put("cartoon_host2", server.getHost());
        config.put("cartoon_sticker_code", "code1");
        FirebaseRemoteConfig.setFetchedValues(config);
    }

    @After
    public void stop() {
        server.stop();
        FirebaseRemoteConfig.setFetchedValues(new HashMap<>());
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /** The picker's gallery button, answered by the gallery app with the file; waits for the style dialog. */
    private static StyleDialogView pick(File image) {
        RecentActivity activity = RecentTest.open(true);
        activity.findViewById(R.id.select_image).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        TestSupport.idleUntil(() -> activity.progressDialog != null && activity.progressDialog.findViewById(R.id.buttons).getVisibility() == View.VISIBLE);
        return new StyleDialogView(activity);
    }

    private static class StyleDialogView {
        final RecentActivity activity;
        StyleDialogView(RecentActivity activity) { this.activity = activity; }
        View view(int id) { return activity.progressDialog.findViewById(id); }
    }

    private File image(boolean person) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (person) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.rgb(40, 60, 160));
            canvas.drawCircle(200, 130, 70, paint);
            canvas.drawRect(110, 200, 290, 480, paint);
            canvas.drawRect(10, 490, 16, 496, paint); // a speck apart from the subject
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void faceGivesBulgeStylesAndCartoonsFromTheHost() throws Exception {
        StyleDialogView dialog = pick(image(true));
        assertEquals(View.VISIBLE, dialog.view(R.id.option5).getVisibility());
        assertEquals(View.VISIBLE, dialog.view(R.id.option6).getVisibility());
        assertEquals(View.VISIBLE, dialog.view(R.id.cartoonized_images).getVisibility());
        TestSupport.idleUntil(() -> dialog.view(R.id.option3).getTag() != null && dialog.view(R.id.option4).getTag() != null);

        // the mask's speck (its bottom-left corner) is cleaned from the repainting only
        Bitmap repainting = BitmapFactory.decodeFile(((File) dialog.view(R.id.option3).getTag()).getPath());
        Bitmap threeD = BitmapFactory.decodeFile(((File) dialog.view(R.id.option4).getTag()).getPath());
        int bottom = repainting.getHeight() - 3;
        assertEquals(0, Color.alpha(repainting.getPixel(3, bottom)));
        assertTrue(Color.alpha(threeD.getPixel(3, threeD.getHeight() - 3)) > 0);
        assertTrue(Color.alpha(repainting.getPixel(repainting.getWidth() / 2, bottom - 30)) > 0);

        dialog.view(R.id.option3).performClick();
        assertTrue(dialog.activity.isFinishing());
        Intent result = shadowOf(dialog.activity).getResultIntent();
        assertEquals(2, result.getIntExtra("type", 0));
        assertEquals(Uri.fromFile((File) dialog.view(R.id.option3).getTag()), result.getData());
    }

    @Test
    public void noFaceOffersOriginalAndMaskOnly() throws Exception {
        StyleDialogView dialog = pick(image(false));
        assertEquals(View.GONE, dialog.view(R.id.option5).getVisibility());
        assertEquals(View.GONE, dialog.view(R.id.cartoonized_images).getVisibility());
        dialog.view(R.id.option1).performClick();
        Intent result = shadowOf(dialog.activity).getResultIntent();
        Bitmap returned = BitmapFactory.decodeFile(result.getData().getPath());
        assertEquals(400, returned.getWidth());
    }
}
