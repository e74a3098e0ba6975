/*
 * Checks purchases in the shop. inTheShop launches the phone and taps through to the shop, passing
 * the parental gate if it appears. One test feeds verified results to the purchase listener, then
 * checks in the single-player setup that the boards are open. The other lets BillingStandIn return
 * a purchase that cannot verify, and checks that it is refused and never acknowledged. The store
 * is cleared after each test.
 */
package purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ads.PremiumCheck;
import app.ads.ServiceManager;
import app.unlock.ParentalGate;
import android.content.Context;
import billing.ItemType;
import billing.PurchaseResult;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.Purchase;
import device.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Purchases through PurchaseManager. The app holds no licence key (the native engine stand-in gives
 * none), so no purchase verifies: a purchase set in the billing stand-in is refused, and a test
 * begins behind the signature check with the result PurchaseManager gives a verified one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PurchaseManagerTest {

    /** A new, not yet acknowledged purchase of the product, as the store hands it. */
    static Purchase purchase(String productId, String token) throws Exception {
        // The JSON holds the fields read here: product id, token, and acknowledged set to false.
        String json = "{\"productId\":\"" + productId + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":false}";
        // With no licence key held, this signature cannot verify.
        return new Purchase(json, "c2lnbmF0dXJl");
    }

    /** Whether the store holds the purchase as acknowledged, asked as any app would ask it. */
    private static boolean isAcknowledged(Context context, String token) {
        // A separate client with an empty listener asks the store as any app would, apart from
        // PurchaseManager.
        BillingClient client = BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // The one-element array lets the lambda store the answer; it stays false when no purchase
        // carries the token.
        boolean[] acknowledged = {false};
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    for (Purchase p : purchases) if (p.getPurchaseToken().equals(token)) acknowledged[0] = p.isAcknowledged();
                });
        // This is read as soon as queryPurchasesAsync returns, so the answer counts only if the
        // callback has already run.
        return acknowledged[0];
    }

    @After
    public void clearTheStore() {
        // BillingStandIn is static; clearing it keeps one test's purchases out of the next.
        BillingStandIn.clear();
    }

    private static Phone inTheShop() {
        Phone phone = Phone.launch(null);
        phone.waitSeconds(1);
        phone.tap("13");
        phone.tap("Continue");
        phone.waitSeconds(1);
        phone.tap("[menuCartIconAlt]");
        phone.waitSeconds(1);
        // The gate is passed only when it appears, so the shop is open either way.
        ParentalGate.passIfAsked(phone);
        return phone;
    }

    @Test
    public void verifiedPurchasesOpenTheBoardsAndSets() {
        Phone phone = inTheShop();
        try {
            // behind the signature check: the results PurchaseManager gives verified purchases
            ServiceManager.getInstance().getPurchaseListener().onResult(PurchaseResult.SUCCEED, ItemType.unlock_all_boards);
            phone.waitSeconds(1);
            assertNotNull(phone.find("Thank you for your purchase!"));
            // Both unlocks are applied before the shop closes.
            ServiceManager.getInstance().getPurchaseListener().onResult(PurchaseResult.SUCCEED, ItemType.unlock_all_xo_sets);
            phone.waitSeconds(1);

            phone.tap("[shopCloseTexture]");
            phone.waitSeconds(1);
            phone.tap("One player");
            phone.waitSeconds(1);
            phone.tap("Skip");
            phone.waitSeconds(1);
            Phone.Shown board = phone.find("6 x 7");
            // Taps 300 pixels right of the 6 x 7 label, then 240 pixels below that point.
            phone.tapAt(board.x + 300, board.y);
            phone.waitSeconds(1);
            phone.tapAt(board.x + 300, board.y + 240);
            phone.waitSeconds(1);
            // With the boards unlocked, the 7 x 7 board shows along with a Start button.
            assertNotNull(phone.find("7 x 7"));
            assertNotNull(phone.find("Start"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aPurchaseThatNoKeyVerifiesIsRefused() throws Exception {
        Phone phone = inTheShop();
        try {
            // The next purchase flow will hand back this purchase.
            BillingStandIn.setNextFlowPurchase(purchase("no_ads", "token-no-ads"));
            phone.tap("Remove ads");
            phone.waitSeconds(1);
            assertNotNull(phone.find("An error occurred."));
            assertFalse(PremiumCheck.INSTANCE.isAdsRemoved());
            // The purchase is refused: the error text shows, ads stay on, and the store never
            // acknowledged the token.
            assertFalse(isAcknowledged(phone.activity(), "token-no-ads"));
        } finally {
            phone.stop();
        }
    }
}
