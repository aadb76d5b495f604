// Stand-in for Play Billing 2.x's SkuDetails: one product of the stand-in billing catalogue (id and display price).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /**
     * Package-private here, unlike Play Billing, where getSku is public.
     */
    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
