/*
 * Joins Firebase Remote Config with a Play Billing subscription client for its subclasses.
 * onCreate starts a config fetch, builds the BillingClient and connects. Once setup finishes, it
 * queries subscription purchases into purchaseList and asks for details of the two products named
 * by the config keys purchase_option_1 and purchase_option_2, storing them in the shared
 * BillingManager singleton. needToPay reads that shared state, and pay launches a purchase flow.
 * Every purchase update is acknowledged, turns ads off on an OK result and is passed to the
 * subclass, which implements the three abstract hooks.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBillingActivity extends AppCompatActivity
{
    /**
     * Preference key that enableAds writes and isAdsEnabled reads, in the preferences file named
     * dv.
     */
    public static final String ADS_ENABLED = "ads_enabled";
    /**
     * Null until onCreate assigns it. The typed getters fall back to fixed values while it is
     * null. updatePrices and needToPay use it directly and rely on onCreate having set it first.
     */
    protected FirebaseRemoteConfig mFirebaseRemoteConfig;
    private BillingClient billingClient;
    /**
     * Holds the subscription purchases from the last OK queryPurchasesAsync answer. It stays null
     * until such an answer arrives, and needToPay treats null like an empty list.
     */
    private List<Purchase> purchaseList;


    /**
     * Linear search for the first entry whose product id equals productId; returns null when none
     * matches.
     */
    private ProductDetails findById(List<ProductDetails> productDetailsList, String productId)
    {
        for (ProductDetails productDetails : productDetailsList)
        {
            if (productDetails.getProductId().equals(productId))
            {
                return productDetails;
            }
        }

        return null;
    }

    /**
     * True when the display density is 2.0 or more, e.g. 2.0 or 3.0 but not 1.5.
     */
    private boolean isHighResolution()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        return metrics.density >= 2.0;
    }

    /**
     * Sends two independent async queries, one per subscription id read from the currently active
     * config values, so the answers can arrive in either order. Each answer stores its details in
     * BillingManager only when exactly one product came back, then calls the subclass hook.
     */
    private void updatePrices()
    {
        String option1Id = mFirebaseRemoteConfig.getString("purchase_option_1");

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(option1Id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        QueryProductDetailsParams queryProduct = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryProduct, new ProductDetailsResponseListener()
        {
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList)
            {
                // process returned productDetailsList
                if (productDetailsList != null && productDetailsList.size() == 1)
                {
                    // An answer with zero or several products leaves the value stored earlier, and
                    // setOption1Details ignores null as well.
                    BillingManager.getInstance().setOption1Details(productDetailsList.get(0));
                }
                // Called whether or not the query succeeded, so the hook has to cope with missing
                // details.
                BaseBillingActivity.this.onBillingSetupFinished();
            }
        });


        String option2Id = mFirebaseRemoteConfig.getString("purchase_option_2");

        // A fresh list, so the second query does not also carry the option 1 product.
        products = new ArrayList<>();

        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(option2Id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        queryProduct = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryProduct, new ProductDetailsResponseListener()
        {
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList)
            {
                // process returned productDetailsList
                if (productDetailsList != null && productDetailsList.size() == 1)
                {
                    BillingManager.getInstance().setOption2Details(productDetailsList.get(0));
                }
                BaseBillingActivity.this.onBillingSetupFinished();
            }
        });
    }

    /**
     * Acknowledges one purchase by its token. Only an OK answer reaches
     * onAcknowledgePurchaseResponse; other response codes reach no callback.
     */
    public void acknowledgePurchase(Purchase purchase)
    {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    /**
     * Accepts the nullable list that PurchasesUpdatedListener delivers. Null does nothing, and
     * each purchase gets its own async acknowledgement.
     */
    public void acknowledgePurchases(List<Purchase> purchases)
    {
        if (purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                acknowledgePurchase(purchase);
            }
        }
    }

    /*
    * Store whether ads are shown
    * */
    public void enableAds(boolean enable)
    {
        // commit writes to disk before returning, and its success flag is ignored.
        getSharedPreferences("dv", 0).edit().putBoolean(ADS_ENABLED, enable).commit();
    }

    public FirebaseRemoteConfig getFirebaseRemoteConfig()
    {
        return mFirebaseRemoteConfig;
    }

    /**
     * This getter and the ones below return a fixed fallback while Remote Config is unset.
     * Otherwise the value comes from the active config, and longs are cast to int.
     */
    public int getFreeText()
    {
        if (mFirebaseRemoteConfig == null)
        {
            return Integer.MAX_VALUE;
        }
        // The cast keeps the low 32 bits, e.g. 4294967297 becomes 1.
        return (int) mFirebaseRemoteConfig.getLong("free_text");
    }

    public int getMaxStickersPerDay()
    {
        if (mFirebaseRemoteConfig == null)
        {
            return 999;
        }
        return (int) mFirebaseRemoteConfig.getLong("max_stickers_per_day");
    }

    public int getPremiumMaxShow()
    {
        if (mFirebaseRemoteConfig == null)
        {
            return 3;
        }
        return (int) mFirebaseRemoteConfig.getLong("premium_max_show");
    }

    /**
     * Each overload picks the config getter by the type of defaultValue. defaultValue is used only
     * when the config object is missing; a key absent from the config yields the library's own
     * default instead.
     */
    public long getRemoteConfigValue(String name, long defaultValue)
    {
        if (mFirebaseRemoteConfig == null)
        {
            return defaultValue;
        }
        return mFirebaseRemoteConfig.getLong(name);
    }

    /**
     * Returns a boxed Boolean, autoboxed from either branch.
     */
    public Boolean getRemoteConfigValue(String name, boolean defaultValue)
    {
        if (mFirebaseRemoteConfig == null)
        {
            return defaultValue;
        }
        return mFirebaseRemoteConfig.getBoolean(name);
    }

    public String getRemoteConfigValue(String name, String defaultValue)
    {
        if (mFirebaseRemoteConfig == null)
        {
            return defaultValue;
        }
        return mFirebaseRemoteConfig.getString(name);
    }

    public int getRepeatInterval()
    {
        if (mFirebaseRemoteConfig == null)
        {
            return 20;
        }
        return (int) mFirebaseRemoteConfig.getLong("notification_repeat_interval");
    }

    /**
     * Defaults to true when nothing was stored, so ads stay on until enableAds(false) runs.
     */
    public boolean isAdsEnabled()
    {
        return getSharedPreferences("dv", 0).getBoolean(ADS_ENABLED, true);
    }

    /**
     * False when there is no active network or the active one does not report itself connected.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns true only when every check passes: billing is ready, the network is up, both
     * products' details are stored, the enablePayments flag is on, and no stored purchase is
     * auto-renewing in state 1. Any check that fails returns false.
     */
    public boolean needToPay()
    {
        if (billingClient == null)
        {
            return false;
        }

        if (!billingClient.isReady())
        {
            return false;
        }

        if (!isNetworkAvailable())
        {
            return false;
        }

        if (BillingManager.getInstance().getOption1Details() == null)
        {
            return false;
        }

        if (BillingManager.getInstance().getOption2Details() == null)
        {
            return false;
        }

        // mFirebaseRemoteConfig is non-null here, because billingClient, checked above, is only
        // assigned after it in onCreate.
        if (!mFirebaseRemoteConfig.getBoolean("enablePayments"))
        {
            return false;
        }

        if (purchaseList != null && purchaseList.size() > 0)
        {
            for (Purchase purchase : purchaseList)
            {
                // One auto-renewing purchase in state 1 is enough to return false.
                if (purchase.isAutoRenewing() && purchase.getPurchaseState() == 1)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Called only for acknowledgements whose response code is OK.
     */
    public abstract void onAcknowledgePurchaseResponse(BillingResult billingResult);

    public abstract void onBillingSetupFinished();

    /**
     * Everything after super.onCreate runs in one try block. A failure part-way therefore leaves
     * the later fields null, which the null checks in needToPay, onDestroy and the config getters
     * absorb.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            // Its result is not awaited, so early reads can see the XML defaults or previously
            // activated values.
            mFirebaseRemoteConfig.fetchAndActivate();

            billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener()
                    {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases)
                        {
                            // Runs before the response code is checked, so purchases delivered
                            // with any result get acknowledged; acknowledgePurchases handles a
                            // null list.
                            acknowledgePurchases(purchases);

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                // An OK purchase result turns ads off and stores that in
                                // preferences.
                                enableAds(false);
                            }

                            // Qualified with the outer class because the listener's own method has
                            // the same name.
                            BaseBillingActivity.this.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
                        }
                    }).build();

            billingClient.startConnection(new BillingClientStateListener()
            {

                // Overwrites purchaseList only for an OK answer, so a failed query keeps what was
                // stored before, which is null on first setup. The raw List parameter takes the
                // lambda's list without a type check.
                private void storePurchases(BillingResult result, List list)
                {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        purchaseList = list;
                    }
                }

                // No reconnection is attempted here. While the client is not ready, needToPay
                // returns false.
                @Override
                public void onBillingServiceDisconnected()
                {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // The subclass hook runs as each price answer lands, whatever the result
                    // code, so one product's details may still be null inside it. Purchases are
                    // asked for first, so their answer is stored before the prices land.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // The BillingClient is ready. You can query purchases here.
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, list) -> storePurchases(result, list));
                    }

                    // Outside the OK branch, so prices are requested even when setup failed.
                    updatePrices();
                }
            });
        }
        catch (Exception e)
        {
            // Failures are only printed, and the activity carries on without config or billing.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (billingClient != null)
        {
            // Closes only this activity's connection; the details stored in BillingManager outlive
            // it.
            billingClient.endConnection();
        }
    }

    public abstract void onPurchasesUpdated(int resultCode, @Nullable List<Purchase> purchases);

    /**
     * Starts a purchase flow with the first subscription offer's token. Null details do nothing,
     * which covers a product whose query never succeeded. The outcome arrives through the
     * PurchasesUpdatedListener set in onCreate.
     */
    public void pay(ProductDetails productDetails)
    {
        if (productDetails == null)
        {
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Does nothing in this class.
     */
    public void recordException(Exception e)
    {
    }
}
