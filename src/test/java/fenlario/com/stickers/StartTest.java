/*
 * Starts the app from its launcher intent with StubServer as the proxy, waits until the pack list
 * is filled and every visible row shows its tray icon, checks the pack count in the list and in
 * the title, and saves a screenshot named "start".
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

/**
 * The README's start: the app from its launcher intent against the stub server, with a screenshot of
 * the first screen in target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(folder.getRoot());
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startShowsTheBundledPacks() throws Exception {
        MainActivity activity = TestSupport.startApp();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Eleven bundled packs are expected, and the title adds that count in parentheses.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.main_title) + " (11)", activity.getTitle().toString());
        // the visible rows' tray icons are drawn before the screenshot
        TestSupport.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) return false;
            }
            return list.getChildCount() > 0;
        });
        TestSupport.screenshot(activity, "start");
    }
}
