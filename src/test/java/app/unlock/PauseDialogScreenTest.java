package app.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pause dialog the back key opens over a game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PauseDialogScreenTest {

    /** The switch on the row of a label. */
    private static void toggle(Phone phone, String label) {
        Phone.Shown row = phone.find(label);
        Phone.Shown button = phone.shown().stream().filter(s -> s.kind.equals("button") && Math.abs(s.y - row.y) < 10).findFirst().get();
        phone.tapAt(button.x, button.y);
        phone.waitSeconds(0.3);
    }

    @Test
    public void itResumesKeepsItsSwitchesOpensTheServicesAndLeavesForTheMenu() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("One player");
            phone.waitSeconds(0.5);
            phone.tap("Skip");
            phone.tap("Start");
            phone.waitSeconds(1);

            phone.back();
            phone.waitSeconds(0.5);
            assertNotNull(phone.find("Resume"));
            toggle(phone, "Auto start rounds :");
            toggle(phone, "Sound :");
            toggle(phone, "Music :");
            SharedPreferences stored = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("com.veldenix.connect4fourinarowfourinaline.settings", 0);
            assertTrue(stored.getBoolean("autoStartRound", false));
            assertFalse(stored.getBoolean("soundOn", true));
            assertFalse(stored.getBoolean("musicOn", true));
            phone.tap("Resume");
            phone.waitSeconds(1);
            assertNull(phone.find("Resume"));
            assertTrue(phone.shown().stream().anyMatch(s -> s.kind.equals("area")));

            // Leaderboard and ranks come from Play Games (its stand-in), share from the system.
            phone.back();
            phone.waitSeconds(0.5);
            phone.tap("[gameIcLeaderboard]");
            assertNotNull(phone.find("Leaderboards"));
            phone.back();
            phone.tap("[rankTexture]");
            assertNotNull(phone.find("Achievements"));
            phone.back();
            phone.tap("[gameIcShare]");
            Intent shared = shadowOf(phone.activity()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
            phone.tap("[gameIcLeaderboard2]");
            phone.waitSeconds(0.5);
            assertNotNull(phone.find("Do you like the game? Rate it!"));
            phone.tap("Later");
            phone.waitSeconds(0.5);

            phone.tap("No ads");
            phone.waitSeconds(1);
            ParentalGate.passIfAsked(phone);
            assertNotNull(phone.find("Remove ads"));
            phone.tap("[shopCloseTexture]");
            phone.waitSeconds(1);
            assertNull(phone.find("Remove ads"));

            phone.tap("Menu");
            phone.waitSeconds(1);
            assertEquals("MainMenuScene", phone.scene());
        } finally {
            phone.stop();
        }
    }
}
