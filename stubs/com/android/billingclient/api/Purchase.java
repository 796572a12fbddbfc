/*
 * Stand-in for the Play Billing library, which no registry here serves: a billing service is not
 * rebuilt. It holds only the members the app calls, and it always answers unpaid.
 */
package com.android.billingclient.api;

/** Made only by a caller that hands a purchase in; the stand-in client never makes one. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;

    public Purchase(int purchaseState, boolean acknowledged, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
