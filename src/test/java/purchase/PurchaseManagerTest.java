package purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ads.PremiumCheck;
import app.unlock.ParentalGate;
import android.content.Context;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.Purchase;
import device.Phone;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import natives.NativeValues;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Purchases a test sets in the billing stand-in, checked as PurchaseManager checks them. The app
 * holds no licence key (the native engine stand-in gives none); a test that wants a purchase to
 * pass makes its own key pair and hands the public key to NativeValues after the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PurchaseManagerTest {
    private static final KeyPair STORE_KEYS = keyPair();

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new, not yet acknowledged purchase of the product, signed by the test's store key. */
    static Purchase signedPurchase(String productId, String token) throws Exception {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":false}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(STORE_KEYS.getPrivate());
        signer.update(json.getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    static void useTheTestStoreKey() {
        NativeValues.INSTANCE.setBroadcastAccount(Base64.getEncoder().encodeToString(STORE_KEYS.getPublic().getEncoded()));
    }

    /** Whether the store holds the purchase as acknowledged, asked as any app would ask it. */
    private static boolean isAcknowledged(Context context, String token) {
        BillingClient client = BillingClient.newBuilder(context).setListener((result, purchases) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        boolean[] acknowledged = {false};
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    for (Purchase p : purchases) if (p.getPurchaseToken().equals(token)) acknowledged[0] = p.isAcknowledged();
                });
        return acknowledged[0];
    }

    @After
    public void clearTheStore() {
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
        ParentalGate.passIfAsked(phone);
        return phone;
    }

    @Test
    public void signedPurchasesAreAcknowledgedAndOpenTheBoardsAndSets() throws Exception {
        Phone phone = inTheShop();
        try {
            useTheTestStoreKey();
            BillingStandIn.setNextFlowPurchase(signedPurchase("unlock_all_boards", "token-boards"));
            phone.tap("All boards");
            phone.waitSeconds(1);
            assertNotNull(phone.find("Thank you for your purchase!"));
            assertTrue(isAcknowledged(phone.activity(), "token-boards"));
            BillingStandIn.setNextFlowPurchase(signedPurchase("unlock_all_xo_sets", "token-sets"));
            phone.tap("All checker sets");
            phone.waitSeconds(1);
            assertTrue(isAcknowledged(phone.activity(), "token-sets"));

            phone.tap("[shopCloseTexture]");
            phone.waitSeconds(1);
            phone.tap("One player");
            phone.waitSeconds(1);
            phone.tap("Skip");
            phone.waitSeconds(1);
            Phone.Shown board = phone.find("6 x 7");
            phone.tapAt(board.x + 300, board.y);
            phone.waitSeconds(1);
            phone.tapAt(board.x + 300, board.y + 240);
            phone.waitSeconds(1);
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
            BillingStandIn.setNextFlowPurchase(signedPurchase("no_ads", "token-no-ads"));
            phone.tap("Remove ads");
            phone.waitSeconds(1);
            assertNotNull(phone.find("An error occurred."));
            assertFalse(PremiumCheck.INSTANCE.isAdsRemoved());
            assertFalse(isAcknowledged(phone.activity(), "token-no-ads"));
        } finally {
            phone.stop();
        }
    }
}
