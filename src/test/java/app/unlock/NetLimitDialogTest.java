package app.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.ads.ServiceManager;
import app.core.AdLoader;
import app.scene.OnlineSteps;
import device.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dialog shown instead of online play when the remote config's online limit is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NetLimitDialogTest {

    @After
    public void noLimit() {
        AdLoader.publish(AdLoader.KEY_NET_LIMITS_CONFIG, "{}");
    }

    /**
     * Publishes the limit and launches after one online game has been played; the game fetches the
     * remote config at the first tap on One player.
     */
    private static Phone limitReached(String limit) {
        AdLoader.publish(AdLoader.KEY_NET_LIMITS_CONFIG, limit);
        Phone phone = Phone.launch(null);
        ServiceManager.getInstance().getNetLimitsManager().startMultiplayer();
        ServiceManager.getInstance().getNetLimitsManager().resetRoom();
        if (phone.scene().equals("AgeChoiceScene")) {
            phone.tap("13");
            phone.tap("Continue");
        }
        phone.tap("One player");
        do {
            phone.waitSeconds(0.5);
            phone.back();
        } while (!phone.scene().equals("MainMenuScene"));
        OnlineSteps.openChecklist(phone);
        return phone;
    }

    @Test
    public void aDailyLimitReachedShowsItsDialogInsteadOfOnlinePlay() {
        Phone phone = limitReached("{maxPlayedGames: 1, maxTimePeriod: DAY}");
        try {
            assertNotNull(phone.find("You have reached the online limit"));
            assertNotNull(phone.find("You can play online again tomorrow."));
            assertNull(phone.find("To play online, complete these steps"));
            phone.tap("OK");
            phone.waitSeconds(0.5);
            assertNull(phone.find("You have reached the online limit"));
            assertEquals("MainMenuScene", phone.scene());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aMonthlyLimitOfAClosedServiceSaysNextMonthAndThatTheServerIsBusy() {
        Phone phone = limitReached("{isEnabled: false, maxTimePeriod: CURR_MONTH}");
        try {
            assertNotNull(phone.find("The server is busy"));
            assertNotNull(phone.find("You can play online again next month."));
        } finally {
            phone.stop();
        }
    }
}
