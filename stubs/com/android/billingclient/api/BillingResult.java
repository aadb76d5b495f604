// Stand-in for Play Billing 2.x's BillingResult: a response code from the billing service.
package com.android.billingclient.api;

/**
 * No debug message here, unlike Play Billing's BillingResult.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
