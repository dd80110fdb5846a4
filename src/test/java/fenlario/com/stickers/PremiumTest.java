/*
 * Drives the premium screens through each way MainActivity opens them (text, asset path, file,
 * none) and through OnStartPremiumActivity. It checks the preview and both prices, and that Pay
 * finishes the screen only when BillingClient.addTestPurchase has registered a purchase. Every
 * test begins with start(), which rebuilds the BillingManager singleton and consumes the
 * launch-time premium offer, so later open() calls see only the intents the test itself triggers.
 * Purchases are static on BillingClient, so the @After step clears them; otherwise one test's
 * purchase would make the next one look paid.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The premium screens with the billing stand-in: Pay stays unpaid unless the user holds a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void clearPurchases() {
        // Test purchases live in static state shared by every test in the JVM, so without this
        // needToPay() would be false in the next test.
        BillingClient.clearTestPurchases();
    }

    @Test
    public void eachWayShowsPreviewAndPricesAndOnlyAHeldPurchaseCloses() throws Exception {
        MainActivity main = start();
        // Nothing has been bought after start(), so the app reports the user as unpaid.
        assertTrue(main.needToPay());

        TextStyle text = new TextStyle();
        text.setText("Hello");
        main.startPremiumActivity(text);
        PremiumActivity premium = open(main, PremiumActivity.class);
        assertEquals("Hello", ((TextView) premium.findViewById(R.id.outline_text)).getText().toString());
        // Only the prefix is compared because the text after the slash names the billing period;
        // option_1 carries $1.99 and option_2 carries $9.99.
        assertTrue(((TextView) premium.findViewById(R.id.option_1)).getText().toString().startsWith("$1.99/"));
        assertTrue(((TextView) premium.findViewById(R.id.option_2)).getText().toString().startsWith("$9.99/"));
        premium.findViewById(R.id.pay).performClick();
        // The condition is met at once, so this call only lets the pending purchase check run
        // before the screen is inspected.
        TestSupport.idleUntil(() -> true);
        // With no purchase held, Pay leaves the screen open.
        assertFalse(premium.isFinishing());
        premium.findViewById(R.id.close_on_image).performClick();
        assertTrue(premium.isFinishing());

        main.startPremiumActivity("background/bg_01.png");
        premium = open(main, PremiumActivity.class);
        // The close item is pressed only after the asynchronously loaded preview is shown, so
        // finishing does not race the image load.
        waitPreview(premium);
        shadowOf(premium).clickMenuItem(R.id.action_close);
        assertTrue(premium.isFinishing());

        File sticker = main.saveTmpBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        main.startPremiumActivity(sticker);
        waitPreview(open(main, PremiumActivity.class));
        // A file preview is handed to BillingManager as its temp file; it is reset to null so the
        // singleton carries nothing into the next case.
        assertEquals(sticker, BillingManager.getInstance().getTempFile());
        BillingManager.getInstance().setTempFile(null);

        main.startPremiumActivity();
        premium = open(main, PremiumActivity.class);
        waitPreview(premium);
        // The purchase is registered before Pay, and option_2 is the yearly choice that matches
        // "pro_yearly".
        BillingClient.addTestPurchase("pro_yearly");
        premium.findViewById(R.id.option_2).performClick();
        premium.findViewById(R.id.pay).performClick();
        TestSupport.idleUntil(premium::isFinishing);
    }

    @Test
    public void onStartScreenTheSame() throws Exception {
        start();
        OnStartPremiumActivity onStart = Robolectric.buildActivity(OnStartPremiumActivity.class).setup().get();
        TestSupport.idleUntil(() -> true);
        assertTrue(onStart.needToPay());
        assertTrue(((TextView) onStart.findViewById(R.id.price)).getText().toString().startsWith("$1.99/"));
        onStart.findViewById(R.id.pay).performClick();
        TestSupport.idleUntil(() -> true);
        assertFalse(onStart.isFinishing());
        shadowOf(onStart).clickMenuItem(R.id.action_close);
        assertTrue(onStart.isFinishing());

        BillingClient.addTestPurchase("pro_monthly");
        onStart = Robolectric.buildActivity(OnStartPremiumActivity.class).setup().get();
        TestSupport.idleUntil(() -> true);
        onStart.findViewById(R.id.pay).performClick();
        TestSupport.idleUntil(onStart::isFinishing);
    }

    @Test
    public void startOffersPremiumOnlyUnpaidAndUnderTheMax() throws Exception {
        MainActivity main = start();
        BillingClient.addTestPurchase("pro_yearly");
        // With a purchase held, a fresh start offers no premium screen.
        assertNothingStarted(TestSupport.startApp());
        BillingClient.clearTestPurchases();
        // Unpaid again, the open counter is raised to the maximum, so the start offer has already
        // been shown as often as allowed and must not open.
        while (main.getCounter().getCount("premium_open_count") < main.getPremiumMaxShow()) {
            main.getCounter().increment("premium_open_count");
        }
        assertNothingStarted(TestSupport.startApp());
    }

    /**
     * A cold start (no prices yet): the start's premium offer opens once they land.
     */
    private static MainActivity start() throws Exception {
        // Clearing the private static "instance" makes BillingManager be built anew with no prices
        // loaded, giving each test a cold start.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity main = TestSupport.startApp();
        // The offer that opens on a cold start is consumed here, which keeps it out of the tests'
        // own open() calls.
        open(main, OnStartPremiumActivity.class);
        return main;
    }

    private static void assertNothingStarted(Activity activity) {
        TestSupport.idleUntil(() -> true);
        // peekNextStartedActivity does not consume the intent, so a null here means no screen was
        // started at all.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // The intent is waited for, then consumed with getNextStartedActivity, so consecutive
        // open() calls take the started intents in order.
        TestSupport.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idleUntil(() -> true);
        return activity;
    }

    private static void waitPreview(PremiumActivity premium) {
        ImageView image = premium.findViewById(R.id.premium_image);
        // The preview drawable is set only once the image has loaded in the background.
        TestSupport.idleUntil(() -> image.getDrawable() != null);
    }
}
