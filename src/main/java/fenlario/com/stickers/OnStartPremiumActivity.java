/*
 * Shows a full-screen premium offer at startup, wires privacy, terms, close and pay buttons, and
 * logs taps on the close and pay buttons to Firebase Analytics. The price label and the pay button
 * both read the option-one details from the BillingManager singleton, so the price shown is taken
 * from the same details that are passed to pay. onPurchasesUpdated hands each result to the
 * superclass first and then logs any non-zero code, while a successful acknowledgement logs an
 * event and closes the screen.
 */
package fenlario.com.stickers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class OnStartPremiumActivity extends org.ocpsoft.prettytime.StickerActivity {
    private String mode = "auto";

    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Code 0 is BillingClient's OK response; any other result leaves the screen open and logs
        // nothing here.
        if (billingResult.getResponseCode() == 0) {
            int uiMode = getResources().getConfiguration().uiMode;
            logEvent("purchase_on_start");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window.FEATURE_NO_TITLE
        requestWindowFeature(1);
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("show_premium_activity_on_start", null);
        // The no-title feature is requested above because Android only accepts window features
        // before setContentView runs.
        setContentView(R.layout.activity_premium_on_start);
        findViewById(R.id.pro_button_privacy).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                OnStartPremiumActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/privacy")));
            }
        });
        findViewById(R.id.pro_button_terms).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                OnStartPremiumActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.example/terms")));
            }
        });
        // Bumps the stored counter under this fixed key on every onCreate, before any button is
        // tapped.
        getCounter().increment("premium_open_count");
        findViewById(R.id.close_on_image).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                FirebaseAnalytics.getInstance(OnStartPremiumActivity.this.getApplicationContext()).logEvent("close_premium_pressed_on_start", null);
                OnStartPremiumActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.premium_header)).setText(getString(R.string.unlock) + " pro");
        ((TextView) findViewById(R.id.price)).setText(buildPrice(BillingManager.getInstance().getOption1Details()));
        ((Button) findViewById(R.id.pay)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                FirebaseAnalytics.getInstance(OnStartPremiumActivity.this.getApplicationContext()).logEvent("premium_pay_pressed_on_start", null);
                // Passes the same option-one details that built the price text, so a change to
                // which option is sold must touch both places.
                OnStartPremiumActivity.this.pay(BillingManager.getInstance().getOption1Details());
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_premium, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the close item is handled here; every other menu item falls through to the
        // superclass.
        if (menuItem.getItemId() == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> list) {
        // The superclass runs before the failure check, so it sees every result, errors included.
        super.onPurchasesUpdated(responseCode, list);
        if (responseCode != 0) {
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(getApplicationContext());
            // The event name embeds the code, so a code of 7 logs billing_response_code_7.
            instance.logEvent("billing_response_code_" + responseCode, null);
            return;
        }
        new Bundle();
    }
}
