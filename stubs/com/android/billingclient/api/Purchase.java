// Stand-in for Google Play Billing (not served): one purchase the user holds. Only tests make
// them (BillingClient.addTestPurchase); every one is a bought, auto-renewing subscription.
package com.android.billingclient.api;

public final class Purchase {

    private final String productId;
    private final String purchaseToken;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return true;
    }

    /**
     * 1 is PURCHASED in the billing library's PurchaseState.
     */
    public int getPurchaseState() {
        return 1;
    }
}
