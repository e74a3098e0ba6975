/*
 * Part of the Google Play Billing stand-in (not in the real library): the store behind the fake
 * BillingClient. It sells the game's five one-time products at fixed prices and holds no purchase
 * of its own: a purchase flow ends without payment (user cancelled) unless a test set the outcome
 * with setNextFlowPurchase, and queries find only the purchases such flows made.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStandIn {

    /** Product id, formatted price. */
    private static final String[][] CATALOGUE = {
            {"no_ads", "$1.99"},
            {"unlock_all_xo_sets", "$0.99"},
            {"unlock_all_boards", "$0.99"},
            {"unlock_hit_and_undo", "$1.49"},
            {"full_version", "$2.99"},
    };

    /** Owned purchases by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase nextFlowPurchase;

    private BillingStandIn() {
    }

    /** Forgets every owned purchase and a pending flow outcome (for tests). */
    public static synchronized void clear() {
        owned.clear();
        nextFlowPurchase = null;
    }

    /**
     * Makes the next purchase flow end as paid with the given purchase, which then is owned (for
     * tests). Without it a flow ends with USER_CANCELED.
     */
    public static synchronized void setNextFlowPurchase(Purchase purchase) {
        nextFlowPurchase = purchase;
    }

    static ProductDetails productDetails(String productId, String productType) {
        if (!BillingClient.ProductType.INAPP.equals(productType)) {
            return null;
        }
        for (String[] product : CATALOGUE) {
            if (product[0].equals(productId)) {
                return new ProductDetails(productId, productType,
                        new ProductDetails.OneTimePurchaseOfferDetails(product[1]));
            }
        }
        return null;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    /** Takes the outcome set for the next flow; null means the user cancelled. */
    static synchronized Purchase takeFlowPurchase() {
        Purchase purchase = nextFlowPurchase;
        nextFlowPurchase = null;
        if (purchase != null) {
            owned.put(purchase.getPurchaseToken(), purchase);
        }
        return purchase;
    }

    /** Marks an owned purchase acknowledged; false when no owned purchase has the token. */
    static synchronized boolean acknowledge(String purchaseToken) {
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null) {
            return false;
        }
        owned.put(purchaseToken, purchase.acknowledged());
        return true;
    }
}
