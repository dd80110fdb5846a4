// Stand-in for Google Play Billing (com.android.billingclient:billing, not served): answers unpaid.
// The user holds no purchase and a billing flow ends USER_CANCELED, unless a test has added a
// purchase with addTestPurchase (used only by tests). The catalogue answers product details for the
// two subscription ids of res/xml/remote_config_defaults.xml (purchase_option_1, purchase_option_2).
// Every callback arrives on the main thread, as with the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    private static final List<ProductDetails> CATALOGUE = Arrays.asList(
            new ProductDetails("pro_monthly", ProductType.SUBS, "pro_monthly_offer", Arrays.asList(
                    new ProductDetails.PricingPhase("Free", "P1W"),
                    new ProductDetails.PricingPhase("$1.99", "P1M"))),
            new ProductDetails("pro_yearly", ProductType.SUBS, "pro_yearly_offer", Collections.singletonList(
                    new ProductDetails.PricingPhase("$9.99", "P1Y"))));

    private static final List<Purchase> heldPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook: the user holds a bought subscription to productId. queryPurchasesAsync lists it
     * and a billing flow for the product ends OK with it.
     */
    public static Purchase addTestPurchase(String productId) {
        Purchase purchase = new Purchase(productId, "test-" + UUID.randomUUID());
        synchronized (heldPurchases) {
            heldPurchases.add(purchase);
        }
        return purchase;
    }

    /**
     * Test hook: the user holds nothing again.
     */
    public static void clearTestPurchases() {
        synchronized (heldPurchases) {
            heldPurchases.clear();
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static Purchase findHeldProduct(String productId) {
        synchronized (heldPurchases) {
            for (Purchase purchase : heldPurchases) {
                if (purchase.getProductId().equals(productId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static Purchase findHeldToken(String purchaseToken) {
        synchronized (heldPurchases) {
            for (Purchase purchase : heldPurchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ended) {
                    listener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_DISCONNECTED));
                    return;
                }
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ended = true;
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final int responseCode = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (ProductDetails details : CATALOGUE) {
                    if (details.getProductId().equals(product.getProductId())
                            && details.getProductType().equals(product.getProductType())) {
                        found.add(details);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(responseCode), found);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final int responseCode = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<Purchase> found = new ArrayList<>();
        if (ready && ProductType.SUBS.equals(params.getProductType())) {
            synchronized (heldPurchases) {
                found.addAll(heldPurchases);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(responseCode), found);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int responseCode;
        if (!ready) {
            responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (findHeldToken(params.getPurchaseToken()) != null) {
            responseCode = BillingResponseCode.OK;
        } else {
            responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(responseCode));
            }
        });
    }

    /**
     * Opens the flow for the first product of the params. The user buys only what a test has
     * added; otherwise the flow is cancelled.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        final Purchase purchase = findHeldProduct(productId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
