/*
 * Plays three local two-player rounds, each won by cross. No fullscreen ad may appear after rounds
 * one and two, and an interstitial must appear after the third. While the ad shows,
 * GameSettings.lastAction holds AD_FULLSCREEN_SHOWING, and once the ad is gone the mark is null
 * again.
 */
package app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.game.GameSettings;
import app.game.LastAction;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Interstitials in a two-player game, at the remote config's default cadence (every third round). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameLogicAdsTest {

    @Test
    public void anInterstitialEndsEveryThirdRoundAndTheGameKnowsWhileItShows() {
        Phone phone = Phone.launch(null);
        try {
            phone.waitSeconds(1);
            // Answers the first-start age screen with 13 and continues to the main menu.
            phone.tap("13");
            phone.tap("Continue");
            phone.waitSeconds(1);
            LocalGame.start(phone);
            for (int round = 1; round <= 2; round++) {
                LocalGame.crossWinsARound(phone);
                // adWithin polls every 0.2 s for up to 2.5 s, so an ad that came late in round one
                // or two would still fail here.
                assertNull(LocalGame.adWithin(phone, 2.5));
                LocalGame.nextRound(phone);
            }
            LocalGame.crossWinsARound(phone);
            assertEquals("INTERSTITIAL", LocalGame.adWithin(phone, 2.5).text);
            assertEquals(LastAction.AD_FULLSCREEN_SHOWING, GameSettings.INSTANCE.getLastAction());
            // Gives the interstitial time to close; its closing must also clear the lastAction
            // mark.
            phone.waitSeconds(2.5);
            assertNull(phone.find("INTERSTITIAL"));
            assertNull(GameSettings.INSTANCE.getLastAction());
        } finally {
            phone.stop();
        }
    }
}
