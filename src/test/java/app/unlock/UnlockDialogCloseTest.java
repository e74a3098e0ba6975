package app.unlock;

import static app.unlock.UnlockDialogTest.atThePreGame;
import static app.unlock.UnlockDialogTest.boardButton;
import static app.unlock.UnlockDialogTest.chooseNextUntil;
import static app.unlock.UnlockDialogTest.openTheUnlockDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.ads.SceneManager;
import app.ads.ServiceManager;
import billing.ItemType;
import billing.PurchaseResult;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The unlock dialog's other ways out: close, and the shop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UnlockDialogCloseTest {

    @Test
    public void closingKeepsTheBoardLockedAndTheShopOpensFromTheDialog() {
        Phone phone = atThePreGame();
        try {
            chooseNextUntil(phone, boardButton(phone).y, "wins on");
            openTheUnlockDialog(phone);
            phone.tap("[preGameIcClose]");
            phone.waitSeconds(1);
            assertNull(phone.find("Watch video"));
            assertNotNull(phone.find("wins on"));

            phone.tap("[preGameIcUnlock]");
            phone.waitSeconds(1);
            phone.tap("Unlock the board");
            phone.waitSeconds(1);
            assertNotNull(phone.find("All boards"));
            // the restore before the shop found no purchase: every row still shows a price
            assertNotNull(phone.find("2.99 $"));
            phone.tap("[shopCloseTexture]");
            phone.waitSeconds(1);
            assertEquals(SceneManager.OverlayType.UNLOCK, SceneManager.getInstance().getOverlayType());
            assertNotNull(phone.find("Watch video"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aPurchaseInTheShopClosesTheDialogAndLeavesNoOverlay() {
        Phone phone = atThePreGame();
        try {
            chooseNextUntil(phone, boardButton(phone).y, "wins on");
            openTheUnlockDialog(phone);
            phone.tap("Unlock the board");
            phone.waitSeconds(1);
            // behind the signature check: the result PurchaseManager gives a verified purchase
            ServiceManager.getInstance().getPurchaseListener().onResult(PurchaseResult.SUCCEED, ItemType.unlock_all_boards);
            phone.waitSeconds(1);
            phone.tap("[shopCloseTexture]");
            phone.waitSeconds(1);
            assertNull(phone.find("Watch video"));
            assertEquals(SceneManager.OverlayType.NONE, SceneManager.getInstance().getOverlayType());
        } finally {
            phone.stop();
        }
    }
}
