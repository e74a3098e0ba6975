/*
 * Tests of remote config. Values are published to AdLoader before launch, fetched when One player
 * is first tapped, and handed to the general, links, net limits and rate limits configs; each then
 * changes something the game does. The second test feeds JSON to the ServiceManager handlers
 * directly and shows that text which cannot be parsed brings back the defaults. The third drives
 * MultiPlayerNetLimitsManager through region and play-count limits.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ads.ServiceManager;
import app.core.AdLoader;
import app.game.GameSettings;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Remote config: fetched through AdBridge into the four config managers, and what it changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RemoteConfigTest {

    @Test
    public void fetchedValuesChangeWhatTheGameDoes() {
        // 5 replaces the default cycle of 3 seen in the next test.
        AdLoader.publish(AdLoader.KEY_GENERAL_CONFIG, "{\"showFullScreenAdDuringGameRoundCycle\": 5}");
        AdLoader.publish(AdLoader.KEY_LINKS_CONFIG, "{\"isUseMoreGamesInnerMarket\": true, \"uriMoreGamesInnerMarket\": \"market://search?q=pub:Veldenix\"}");
        AdLoader.publish(AdLoader.KEY_NET_LIMITS_CONFIG, "{\"isEnabled\": false}");
        AdLoader.publish(AdLoader.KEY_RATE_LIMITS_CONFIG, "{\"isShowIconInMainMenu\": false}");
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            // The star shows before the fetch, and the rate limits value later hides it.
            assertNotNull(phone.find("[menuStarLove]"));
            // The first tap on One player with the network on fetches the remote config.
            phone.tap("One player");
            phone.waitSeconds(1);
            // Two backs lead from the pre-game screen to the menu, which then shows the fetched
            // values.
            phone.back();
            phone.back();
            assertEquals("MainMenuScene", phone.scene());
            assertNull(phone.find("[menuStarLove]"));
            assertEquals(5, GameSettings.getInstance().getFullScreenAdRoundCycle());
            assertFalse(ServiceManager.getInstance().getNetLimitsManager().isServiceAvailable());
            // With the inner market on, More games opens the market search link instead of the
            // browser page.
            phone.tap("More games");
            assertEquals("market://search?q=pub:Veldenix",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aValueThatCannotBeReadLeavesTheDefaults() {
        Phone phone = Phone.launch(null);
        try {
            ServiceManager services = ServiceManager.getInstance();
            services.handleGeneralConfigJson("{\"showFullScreenAdDuringGameRoundCycle\": 5}");
            // The broken text after a valid 5 leaves the cycle at 3, so a failed parse brings back
            // the default rather than keeping the last good value.
            services.handleGeneralConfigJson("{broken");
            services.handleNetLimitsJson("{\"isEnabled\": false}");
            // In the same way, availability returns to true after the valid false.
            services.handleNetLimitsJson("{broken");
            services.handleLinksJson("{broken");
            services.handleRateLimitsJson("{broken");
            assertEquals(3, GameSettings.getInstance().getFullScreenAdRoundCycle());
            assertTrue(services.getNetLimitsManager().isServiceAvailable());
            // The default browser link for more games is still in place after the broken links
            // text.
            assertEquals("https://play.google.com/store/apps/dev?id=0000000000000000000",
                    services.getLinksConfigManager().getLinksConfig().getUriMoreGamesBrowser());
            assertTrue(services.getRateLimitsManager().isEnabled());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void netLimitsCloseOnlinePlayInADisabledRegionOrAtTheLimit() {
        Phone phone = Phone.launch(null);
        try {
            MultiPlayerNetLimitsManager limits = ServiceManager.getInstance().getNetLimitsManager();
            // With both regions listed, online play is closed here.
            limits.parseConfig("{\"disabledRegions\": [\"DE\", \"US\"]}");
            assertFalse(limits.isServiceAvailable());
            // A new config without regions replaces the old one; only one game per day is allowed.
            limits.parseConfig("{\"maxPlayedGames\": 1, \"maxTimePeriod\": \"DAY\"}");
            assertTrue(limits.isServiceAvailable());
            // Starting a game and resetting its room counts one played game, which reaches the
            // limit of 1.
            limits.startMultiplayer();
            limits.resetRoom();
            assertFalse(limits.isServiceAvailable());
        } finally {
            phone.stop();
        }
    }
}
