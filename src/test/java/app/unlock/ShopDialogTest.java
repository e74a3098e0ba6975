package app.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.ads.PremiumCheck;
import app.ads.SceneManager;
import app.ai.LocalGame;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shop over the billing stand-in, which holds no purchase and ends every flow unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ShopDialogTest {

    private static Phone atTheMenu() {
        Phone phone = Phone.launch(null);
        phone.waitSeconds(1);
        phone.tap("13");
        phone.tap("Continue");
        phone.waitSeconds(1);
        return phone;
    }

    private static String priceOf(Phone phone, String item) {
        Phone.Shown row = phone.find(item);
        for (Phone.Shown s : phone.shown()) {
            if (s.y == row.y && s.x > row.x && s.text.contains("$")) return s.text;
        }
        return null;
    }

    @Test
    public void theCartShopShowsThePricesEndsABuyUnpaidAndClosesToTheMenu() {
        Phone phone = atTheMenu();
        try {
            phone.tap("[menuCartIconAlt]");
            phone.waitSeconds(1);
            ParentalGate.passIfAsked(phone);
            assertEquals("1.99 $", priceOf(phone, "Remove ads"));
            assertEquals("0.99 $", priceOf(phone, "All boards"));
            assertEquals("0.99 $", priceOf(phone, "All checker sets"));
            assertEquals("1.49 $", priceOf(phone, "Hints and undo"));
            assertEquals("2.99 $", priceOf(phone, "Full version"));

            phone.tap("Remove ads");
            phone.waitSeconds(1);
            assertNotNull(phone.find("Please complete the purchase."));
            assertFalse(PremiumCheck.INSTANCE.isAdsRemoved());

            phone.tap("[shopIcEmail]");
            phone.waitSeconds(1);
            assertNotNull(phone.find("Telegram"));
            phone.tap("[contactsIcClose]");
            phone.waitSeconds(1);
            assertEquals(SceneManager.OverlayType.SHOP, SceneManager.getInstance().getOverlayType());

            phone.tap("[shopCloseTexture]");
            phone.waitSeconds(1);
            assertNull(phone.find("Remove ads"));
            assertEquals(SceneManager.OverlayType.NONE, SceneManager.getInstance().getOverlayType());
            assertEquals("MainMenuScene", phone.scene());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theSettingsShopClosesBackToTheSettings() {
        Phone phone = atTheMenu();
        try {
            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            phone.tap("[menuCartIcon]");
            phone.waitSeconds(1);
            ParentalGate.passIfAsked(phone);
            assertNotNull(phone.find("Full version"));
            phone.back();
            phone.waitSeconds(1);
            assertNull(phone.find("Full version"));
            assertEquals(SceneManager.OverlayType.SETTINGS, SceneManager.getInstance().getOverlayType());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void thePauseShopClosesBackToThePause() {
        Phone phone = atTheMenu();
        try {
            LocalGame.start(phone);
            phone.back();
            phone.waitSeconds(1);
            phone.tap("No ads");
            phone.waitSeconds(1);
            ParentalGate.passIfAsked(phone);
            assertNotNull(phone.find("Full version"));
            phone.tap("[shopCloseTexture]");
            phone.waitSeconds(1);
            assertNull(phone.find("Full version"));
            assertEquals(SceneManager.OverlayType.PAUSE_GAME, SceneManager.getInstance().getOverlayType());
            assertNotNull(phone.find("Resume"));
        } finally {
            phone.stop();
        }
    }
}
