/*
 * Exercises the main menu from a first run. The first one-player game goes through the how-to, and
 * the two-player panel offers Local and Online. The settings panel switches sound and music,
 * shares, and closes on back, and a second back finishes the activity. The shop opens behind a
 * multiplication gate, and a remote config value hides the rating star. Each test reaches the menu
 * through toTheMenu; the @After step resets the age and the first how-to flag, so the next test is
 * a first run again.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import app.ads.SoundManager;
import app.core.AdLoader;
import app.game.GameSettings;
import device.Phone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu: its ways into a game, its panels, its icons and its ways out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainMenuSceneTest {

    /** The next test starts as a first run: the settings object outlives the test's app. */
    @After
    public void firstRunAgain() {
        GameSettings.getInstance().setAge(0);
        // Without this, a how-to already seen in one test would be skipped in the next.
        GameSettings.getInstance().setShowFirstHowTo(true);
    }

    private static Phone toTheMenu() {
        Phone phone = Phone.launch(null);
        phone.tap("13");
        phone.tap("Continue");
        return phone;
    }

    @Test
    public void theFirstGameStartsWithTheHowToThenThePanelsLeadToTheGame() {
        Phone phone = toTheMenu();
        try {
            phone.tap("One player");
            phone.waitSeconds(0.5);
            assertEquals("HowToScene", phone.scene());
            phone.tap("Skip");
            // Skip leads to the pre-game screen, and back from there returns to the menu.
            assertEquals("PreGameScreen", phone.scene());
            phone.back();
            assertEquals("MainMenuScene", phone.scene());

            phone.tap("Two players");
            phone.waitSeconds(1.5);
            // The two-player panel replaces the one-player button; back closes the panel but stays
            // in the menu.
            assertNull(phone.find("One player"));
            assertNotNull(phone.find("Online"));
            phone.back();
            phone.waitSeconds(1.5);
            assertNull(phone.find("Online"));
            phone.tap("Two players");
            phone.waitSeconds(1.5);
            phone.tap("Local");
            assertEquals("PreGameScreen", phone.scene());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theSettingsPanelSwitchesSoundAndMusicSharesAndBackClosesItThenLeaves() {
        Phone phone = toTheMenu();
        try {
            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            assertNull(phone.find("One player"));
            // Each switch sits 440 px right of its label on this 1080-px-wide screen; tapping it
            // turns it off.
            phone.tapAt(phone.find("Sound").x + 440, phone.find("Sound").y);
            phone.tapAt(phone.find("Music").x + 440, phone.find("Music").y);
            assertFalse(SoundManager.INSTANCE.isSoundOn());
            assertFalse(SoundManager.INSTANCE.isMusicOn());

            phone.tap("[icXoShare]");
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The share intent is wrapped in a chooser and travels as its EXTRA_INTENT.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());

            phone.back();
            phone.waitSeconds(1.5);
            assertNotNull(phone.find("One player"));
            // The first back only closes the panel, so the activity is still running; the second
            // back finishes it.
            assertFalse(phone.activity().isFinishing());
            phone.back();
            phone.waitSeconds(0.3);
            assertTrue(phone.activity().isFinishing());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theCartsOpenTheShopBehindTheParentalGate() {
        Phone phone = toTheMenu();
        try {
            phone.tap("[menuCartIconAlt]");
            phone.waitSeconds(0.5);
            AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
            // The gate's message holds two numbers. The regex takes the first two digit runs, and
            // the answer is their product: "7 x 8" gives 56.
            Matcher factors = Pattern.compile("(\\d+)\\D+(\\d+)").matcher(shadowOf(gate).getMessage());
            assertTrue(factors.find());
            ((EditText) shadowOf(gate).getView()).setText(
                    String.valueOf(Integer.parseInt(factors.group(1)) * Integer.parseInt(factors.group(2))));
            gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            phone.waitSeconds(1);
            assertNotNull(phone.find("Remove ads"));
            phone.tap("[shopCloseTexture]");
            phone.tap("[menuPrefs]");
            phone.waitSeconds(1.5);
            // The settings panel's cart is a second way to the same shop.
            phone.tap("[menuCartIcon]");
            phone.waitSeconds(1);
            assertNotNull(phone.find("Remove ads"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theRateStarShowsOnlyWhereTheRemoteConfigAllowsIt() {
        Phone phone = toTheMenu();
        try {
            phone.tap("[menuStarLove]");
            assertNotNull(phone.find("Do you like the game? Rate it!"));
        } finally {
            phone.stop();
        }
        // The menu fetches the remote config when a game is first started.
        AdLoader.publish(AdLoader.KEY_RATE_LIMITS_CONFIG, "{isShowIconInMainMenu: false}");
        phone = toTheMenu();
        try {
            // Starting a game makes the menu fetch the config published above; back then returns
            // to the menu.
            phone.tap("One player");
            phone.waitSeconds(0.5);
            phone.tap("Skip");
            phone.back();
            assertEquals("MainMenuScene", phone.scene());
            // With isShowIconInMainMenu false, the star is gone from the menu.
            assertNull(phone.find("[menuStarLove]"));
        } finally {
            phone.stop();
        }
    }
}
