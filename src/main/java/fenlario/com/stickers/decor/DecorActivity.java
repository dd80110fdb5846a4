/*
 * Hosts a tabbed ViewPager of decor pages that opens on a randomly chosen page other than the
 * first, and makes Back return to the first page before leaving the activity.
 */
package fenlario.com.stickers.decor;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

import decor.DecorPagerAdapter;

import org.ocpsoft.prettytime.StickerActivity;

import fenlario.com.stickers.R;

public class DecorActivity extends StickerActivity {

    private ViewPager pager;

    @Override
    public void onBackPressed() {
        // Back from any page after the first jumps to page 0 instead of closing the activity.
        if (pager != null && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_decor);
        FirebaseAnalytics.getInstance(this).logEvent("decor_activity_opened", null);

        DecorPagerAdapter adapter = new DecorPagerAdapter(this, getSupportFragmentManager());

        pager = findViewById(R.id.view_pager);
        pager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        // With 4 pages nextInt(3) yields 0 to 2, so the start page is 1 to 3 and never the first;
        // the adapter must have at least two pages, or nextInt gets a non-positive bound and
        // throws.
        int startPage = new Random().nextInt(adapter.getCount() - 1) + 1;
        pager.setCurrentItem(startPage);

        askPostNotificationPermission();
    }

}
