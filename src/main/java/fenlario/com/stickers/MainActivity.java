/*
 * The entry screen. It sets up the two-page pager, logs opens that come from notifications, and
 * schedules the periodic last-photo work every time it is created. Once billing setup finishes it
 * may open the premium offer, guarded by an in-memory flag and a persisted open counter.
 */
package fenlario.com.stickers;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.ocpsoft.prettytime.StickerActivity;

import java.util.concurrent.TimeUnit;

import fenlario.com.stickers.notif.NotificationLastPhotoWorker;

/**
 * The start screen: a pager with the pack list (page 0) and the online swipe (page 1). It also
 * schedules the last-photo notification every getRepeatInterval() hours.
 */
public class MainActivity extends StickerActivity {

    /**
     * The unique work name. With KEEP, only one periodic request ever exists under it.
     */
    private static final String NOTIFICATION_WORK = "notification_last_photo";

    private ViewPager viewPager;
    /**
     * Lives only in this instance, so a recreated screen may show the offer again if the counter
     * still allows it.
     */
    private boolean premiumOnStartShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        // Opens from the notifications are logged under the extra's name.
        if (getIntent().getBooleanExtra("notification_last_photo_show", false)) {
            logEvent("notification_last_photo_open");
        }
        if (getIntent().getBooleanExtra("notification_interactive", false)) {
            logEvent("notification_interactive_open");
        }

        scheduleNotification();
    }

    /**
     * KEEP leaves an already scheduled request as it is, so reopening the app does not restart
     * the period.
     */
    private void scheduleNotification() {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotificationLastPhotoWorker.class,
                getRepeatInterval(), TimeUnit.HOURS).build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork(NOTIFICATION_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Runs as each price answer lands: the start's premium offer opens once needToPay() holds, at
     * most once over this screen, and only while premium_open_count is under getPremiumMaxShow().
     */
    @Override
    public void onBillingSetupFinished() {
        // needToPay comes first, so the counter is read only when payment is needed.
        if (!premiumOnStartShown && needToPay()
                && getCounter().getCount("premium_open_count") < getPremiumMaxShow()) {
            premiumOnStartShown = true;
            startActivity(new Intent(this, OnStartPremiumActivity.class));
        }
    }

    /**
     * Lets the pages switch the pager, for example from the pack list to page 1.
     */
    public void selectPage(int page) {
        viewPager.setCurrentItem(page);
    }
}
