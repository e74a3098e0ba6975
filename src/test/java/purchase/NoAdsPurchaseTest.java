/*
 * Checks that a verified no-ads purchase removes interstitials. The test reaches the menu and
 * feeds PurchaseManager's success result straight to the purchase listener. It then checks the
 * premium flag and the thank-you message, plays three local rounds and expects no ad after any of
 * them.
 */
package purchase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ads.PremiumCheck;
import app.ads.ServiceManager;
import app.ai.LocalGame;
import billing.ItemType;
import billing.PurchaseResult;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A verified "no ads" purchase: no interstitials. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NoAdsPurchaseTest {

    @Test
    public void aVerifiedNoAdsPurchaseStopsTheInterstitials() {
        Phone phone = Phone.launch(null);
        try {
            phone.waitSeconds(1);
            phone.tap("13");
            phone.tap("Continue");
            phone.waitSeconds(1);
            // behind the signature check: the result PurchaseManager gives a verified purchase
            ServiceManager.getInstance().getPurchaseListener().onResult(PurchaseResult.SUCCEED, ItemType.no_ads);
            phone.waitSeconds(1);
            // The listener result alone sets the premium check and shows the thank-you message.
            assertTrue(PremiumCheck.INSTANCE.isAdsRemoved());
            assertNotNull(phone.find("Thank you for your purchase!"));
            phone.waitSeconds(5);

            // without it, an interstitial would end the third round
            LocalGame.start(phone);
            for (int round = 1; round <= 3; round++) {
                LocalGame.crossWinsARound(phone);
                // adWithin must find no ad within 2.5 seconds after each round, the third
                // included.
                assertNull(LocalGame.adWithin(phone, 2.5));
                LocalGame.nextRound(phone);
            }
        } finally {
            phone.stop();
        }
    }
}
