/*
 * Shows the upgrade screen, which has three parts: a preview chosen from the intent extras, the
 * two purchase options from BillingManager, and a pay button that buys whichever option is
 * checked. Opening the screen and presses on close, the options and pay are logged to Firebase
 * Analytics. The billing callbacks are overrides. When an acknowledgement succeeds, this class
 * logs purchase events and closes the screen; when a purchase update fails, it logs the response
 * code. source records which preview was used, and closedByUser records a back press or a tap on
 * the close image.
 */
package fenlario.com.stickers;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.iambedant.text.OutlineTextView;

import app.image.ImageLoader;

import java.io.File;
import java.util.List;

public class PremiumActivity extends org.ocpsoft.prettytime.StickerActivity {

    /**
     * Set only when the preview comes from the "file" extra.
     */
    private File imageFile;
    private RadioButton option1, option2;
    /**
     * Stays "auto" when the temporary bitmap is shown; the other preview branches set it to
     * "text", "assetFile" or "file".
     */
    private String source = "auto";
    private boolean closedByUser;

    /**
     * Returns the TextStyle stored under "text", or null when there is no intent, no extras or no
     * such entry.
     */
    private TextStyle getTextFromIntent() {

        if (getIntent() != null && getIntent().getExtras() != null) {
            TextStyle textStyle = (TextStyle) getIntent().getExtras().getSerializable("text");
            return textStyle;
        }
        return null;
    }


    @Override
    public void onAcknowledgePurchaseResponse(BillingResult priceStringResponseCode) {
        if (priceStringResponseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // The night-mode bits of the configuration go into the event name, e.g.
            // UI_MODE_NIGHT_YES gives purchase_daynight_mode_32 and UI_MODE_NIGHT_NO gives
            // purchase_daynight_mode_16.
            logEvent("purchase_daynight_mode_" + (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK));
            if (isFreshAndroid(30)) {
                logEvent("fresh_android_purchase");
                // onCreate increments this counter before any purchase can start, so the logged
                // number includes the opening on which the purchase happened.
                int i = getCounter().getCount("premium_open_count");
                logEvent("fresh_android_purchase_screen_" + i);
            }
            // Any other response code leaves the screen open.
            finish();
            return;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closedByUser = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_premium);


        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("show_premium_activity", null);
        setTitle("PRO");


        findViewById(R.id.pro_button_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the page fails when no app can handle the view intent; the error is
                // printed and the screen stays open.
                try {


                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy")));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.pro_button_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {


                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/legal")));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Counted on every opening, before the preview or any purchase;
        // onAcknowledgePurchaseResponse reads it back.
        getCounter().increment("premium_open_count");

        findViewById(R.id.close_on_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closedByUser = true;
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("close_premium_pressed", null);
                finish();
            }
        });

        // Preview precedence: a "text" extra wins, then "assetFile", then "file"; with none of
        // them, the temporary bitmap from getTmpBitmapFile is shown.
        TextStyle text = getTextFromIntent();
        if (text != null) {
            source = "text";
            OutlineTextView viewById = findViewById(R.id.outline_text);

            viewById.setText(text.getText());
            // Draws the text with its saved font, colour, stroke width and alignment, always
            // outlined in black.
            viewById.setTypeface(readTypeface(text.getFontPath()));
            viewById.setTextColor(text.getTextColor());
            viewById.setStrokeColor(Color.BLACK);
            viewById.setStrokeWidth(text.getStrokeWidth());
            viewById.setGravity(text.getAlignment());

        } else {
            ImageView imageView = findViewById(R.id.premium_image);
            RequestBuilder<Drawable> load = null;
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("assetFile") != null) {
                source = "assetFile";
                // Asset names are loaded under the Android asset path prefix through ImageLoader,
                // and this branch leaves load unused.
                ImageLoader.loadImage(this, imageView, "file:///android_asset/" + getIntent().getExtras().getString("assetFile"));


            } else {
                if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getSerializable("file") != null) {
                    source = "file";
                    File file = (File) getIntent().getExtras().getSerializable("file");
                    BillingManager.getInstance().setTempFile(file);
                    this.imageFile = file;
                    load = Glide.with(this).load(file);
                } else {
                    // Skipping the memory cache here and the disk cache below makes Glide read the
                    // temporary file as it is now, not a cached copy of earlier contents.
                    load = Glide.with(this).load(getTmpBitmapFile()).skipMemoryCache(true);
                }
                load.diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
            }
        }

        ((TextView) findViewById(R.id.premium_header)).setText(getString(R.string.unlock) + " pro");
        ((TextView) findViewById(R.id.price)).setText(buildPrice(BillingManager.getInstance().getOption1Details()));


        // The price view above and option 1 both show option 1's details. The option click
        // listeners only log, so the pay button reads nothing but each option's checked state.
        option1 = findViewById(R.id.option_1);
        option2 = findViewById(R.id.option_2);
        option1.setText(buildPrice(BillingManager.getInstance().getOption1Details()));
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("premium_option_1_pressed", null);
            }
        });
        option2.setText(buildPrice(BillingManager.getInstance().getOption2Details()));
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("premium_option_2_pressed", null);
            }
        });


        final Button pay = findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("premium_pay_pressed", null);
                // If option 2 is not checked, including when neither option is checked, option 1
                // is bought.
                pay(option2.isChecked() ? BillingManager.getInstance().getOption2Details() : BillingManager.getInstance().getOption1Details());
            }
        });

        System.out.println("fbgp");

        FirebaseRemoteConfig mFirebaseRemoteConfig = this.mFirebaseRemoteConfig;
        if (mFirebaseRemoteConfig != null) {
            if (mFirebaseRemoteConfig.getBoolean("premium_enable_animation")) {
                // With premium_enable_animation on, the pay button pulses between normal size and
                // 108% width by 120% height, 400 ms each way, repeating without end.
                ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(pay,
                        PropertyValuesHolder.ofFloat("scaleX", 1.08f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.2f));
                scaleDown.setDuration(400);
                scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
                scaleDown.setRepeatMode(ObjectAnimator.REVERSE);
                scaleDown.start();
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_premium, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_close) {
            // Closes through super.finish; unlike the close image, this path leaves closedByUser
            // false.
            super.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // The base class handles the update first. Only a non-OK code is logged here, e.g. a user
        // cancel (code 1) becomes billing_response_code_1.
        super.onPurchasesUpdated(responseCode, purchases);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            new Bundle();
        } else {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("billing_response_code_" + responseCode, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
