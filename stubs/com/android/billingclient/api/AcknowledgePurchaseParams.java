/*
 * Stand-in for the Play Billing library, which no registry here serves: a billing service is not
 * rebuilt. It holds only the members the app calls, and it always answers unpaid.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
