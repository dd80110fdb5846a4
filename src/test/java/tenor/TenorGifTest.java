package tenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import fenlario.com.stickers.App;
import fenlario.com.stickers.R;
import fenlario.com.stickers.TestSupport;
import server.StubServer;
import tenor.data.Root;
import tenor.gif.GifDialog;
import tenor.gif.TenorGifActivity;

/**
 * The GIF search screen against the stub Tenor server: tabs, search, back, and the two ways to a GIF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TenorGifTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private TenorGifActivity activity;
    private TabLayout tabs;

    @Before
    public void open() throws Exception {
        server = StubServer.start(folder.getRoot());
        server.useAsProxy();
        // as the "animated sticker" choice of the create dialog starts it
        activity = Robolectric.buildActivity(TenorGifActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TenorGifActivity.class)).setup().get();
        tabs = activity.findViewById(R.id.tabLayout);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RecyclerView grid(int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        TenorPageFragment fragment = (TenorPageFragment) pager.getAdapter().instantiateItem(pager, page);
        return fragment.getView().findViewById(R.id.tenor_grid);
    }

    private void type(EditText search, String text) throws InterruptedException {
        search.setText(text);
        Thread.sleep(1500); // the search waits for 1 s without typing
        TestSupport.idleUntil(() -> true);
    }

    @Test
    public void tabsPerTermSearchAndBack() throws Exception {
        assertEquals(31, tabs.getTabCount());
        assertEquals("trending", tabs.getTabAt(0).getText());
        assertEquals("cat", tabs.getTabAt(1).getText());
        // the trending page shows the featured GIFs, in the Root the app shares for that query
        RecyclerView grid = grid(0);
        TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 8);
        Root root = ((App) activity.getApplication()).getRootFor(null);
        assertEquals(8, root.getResults().size());
        assertEquals("http://tenor.example/media/featured/0.gif", root.getResults().get(0).getGifUrl());
        TestSupport.idleUntil(() -> ((ImageView) grid.getChildAt(0)).getDrawable() != null);
        TestSupport.screenshot(activity, "tenor_gifs");

        EditText search = activity.findViewById(R.id.search_tenor);
        type(search, "cat");
        TestSupport.idleUntil(() -> tabs.getTabCount() == 4);
        assertEquals("cat", tabs.getTabAt(0).getText());
        assertEquals("cat funny", tabs.getTabAt(1).getText());
        assertEquals(4, activity.<ViewPager>findViewById(R.id.pager).getAdapter().getCount());
        RecyclerView catGrid = grid(0);
        TestSupport.idleUntil(() -> catGrid.getAdapter().getItemCount() == 8);
        assertEquals("http://tenor.example/media/cat/0.gif",
                ((App) activity.getApplication()).getRootFor("cat").getResults().get(0).getGifUrl());

        // a blocked term changes nothing
        type(search, "Smoke");
        Thread.sleep(500);
        TestSupport.idleUntil(() -> true);
        assertEquals(4, tabs.getTabCount());
        assertEquals("cat", tabs.getTabAt(0).getText());

        // back clears the search, which brings the default tabs back
        activity.onBackPressed();
        assertEquals("", search.getText().toString());
        Thread.sleep(1500);
        TestSupport.idleUntil(() -> tabs.getTabCount() == 31);
        assertEquals("trending", tabs.getTabAt(0).getText());

        // then returns to the first tab, then leaves
        tabs.getTabAt(3).select();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedOrPickedGifOpensTheGifDialog() throws Exception {
        RecyclerView grid = grid(0);
        TestSupport.idleUntil(() -> grid.getAdapter().getItemCount() == 8 && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof GifDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();

        activity.findViewById(R.id.select_gif).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7733, pick.requestCode);
        assertEquals("image/gif", pick.intent.getType());
        File gif = folder.newFile("picked.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            encoder.addFrame(frame);
            encoder.finish();
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof GifDialog);
    }
}
