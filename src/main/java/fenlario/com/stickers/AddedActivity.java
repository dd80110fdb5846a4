/*
 * Shows the screen seen after a sticker pack is added and sends its open button to the installed
 * apps that handle the sticker-pack enable action. onCreate logs an analytics event, reads the
 * pack id, counts openings through the base class counter, and from the third opening starts the
 * review flow when a network is available. The button asks findPackages for matching apps: none or
 * one calls shareApp, and several show a chooser whose pick is launched by package. A purchase
 * update with code 0 closes the screen.
 */
package fenlario.com.stickers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Random;

import org.ocpsoft.prettytime.StickerActivity;

public class AddedActivity extends StickerActivity {

    /**
     * Holds the "packId" extra of the launching intent, or null when that extra is absent.
     */
    private String packId;

    private void setupOpenButton() {
        View open = findViewById(R.id.open_w);
        open.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The size of this list picks one of the three paths below.
                List<String> apps = findPackages("com.whatsapp.intent.action.ENABLE_STICKER_PACK");

                if(apps.size()==0)
                {
                    shareApp();
                }
                else if (apps.size() == 1) {
                     shareApp();
                    
                    // increment returns the new count, so the rating prompt appears on the 2nd,
                    // 5th, 8th, 15th and 22nd press that takes this one-app path; presses on the
                    // other paths are not counted.
                    int openCount = getCounter().increment("openPressed");
                    if(openCount==2 || openCount==5 || openCount==8 || openCount==15 || openCount==22)
                    {
                        showRating();
                    }

                } else {
                    // Names are built in the same order as apps, so the row index i picked in the
                    // dialog maps back to apps.get(i); with three apps, tapping the second row
                    // launches apps.get(1).
                    String[] appNames = new String[apps.size()];
                    for (int i = 0; i < apps.size(); i++) {
                        appNames[i] = getAppName(apps.get(i));
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddedActivity.this);
                    builder.setItems(appNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            launchApp(apps.get(i));
                        }
                    });
                    builder.show();
                }

            }
        });

    }

    /**
     * Any exception while starting the launch intent, for example when the package has no
     * launchable activity, falls back to openWhatsApp.
     */
    private void launchApp(String pkg) {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage(pkg));
        } catch (Exception e) {
            openWhatsApp();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("added_activity_opened", null);
        packId = getIntent().getStringExtra("packId");
        // The counter is raised before the check below, so the review flow starts on the third
        // opening (count 3 > 2) and on every later one.
        getCounter().increment("ADDED_OPENED2");
        // Must come before setupOpenButton, because findViewById looks up open_w in this layout.
        setContentView(R.layout.activity_added_img_tutorial);
        setupOpenButton();
        if (getCounter().getCount("ADDED_OPENED2") > 2) {
            if(isNetworkAvailable()) {
                reviewInitAndShow();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_added, menu);


        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {
            startHelpActivity();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesUpdated(int i, @Nullable List<Purchase> list) {
        super.onPurchasesUpdated(i, list);
        // Only code 0 closes the screen; any other code leaves it open after the base class has
        // handled the update.
        if (i == 0) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each call draws from a new Random, so the result is an even coin toss every time.
     */
    @Override
    public boolean randomBoolean() {
        Random random = new Random();
        return random.nextBoolean();
    }
}
