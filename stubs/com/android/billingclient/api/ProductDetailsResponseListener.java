/*
 * Stand-in for the Play Billing library, which no registry here serves: a billing service is not
 * rebuilt. It holds only the members the app calls, and it always answers unpaid.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
