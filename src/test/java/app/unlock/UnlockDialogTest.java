package app.unlock;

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

/** The pre-game unlock dialog: a rewarded video (the ad stand-in) unlocks what is locked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UnlockDialogTest {

    static Phone atThePreGame() {
        Phone phone = Phone.launch(null);
        phone.waitSeconds(1);
        phone.tap("13");
        phone.tap("Continue");
        phone.waitSeconds(1);
        phone.tap("One player");
        phone.waitSeconds(1);
        phone.tap("Skip");
        phone.waitSeconds(1);
        return phone;
    }

    /** The board button: its text is the board's size, e.g. "6 x 7". */
    static Phone.Shown boardButton(Phone phone) {
        for (Phone.Shown s : phone.shown()) if (s.text.matches("\\d+ x \\d+")) return s;
        return null;
    }

    /** Taps the right half of a chooser (next item) until the screen shows the text. */
    static void chooseNextUntil(Phone phone, int y, String text) {
        for (int i = 0; i < 6 && phone.find(text) == null; i++) {
            phone.tapAt(boardButton(phone).x + 300, y);
            phone.waitSeconds(0.5);
        }
        assertNotNull(phone.find(text));
    }

    static void openTheUnlockDialog(Phone phone) {
        phone.tap("[preGameIcUnlock]");
        phone.waitSeconds(1);
        ParentalGate.passIfAsked(phone);
        assertNotNull(phone.find("Watch video"));
    }

    @Test
    public void watchingTheVideoUnlocksTheSet() {
        Phone phone = atThePreGame();
        try {
            chooseNextUntil(phone, boardButton(phone).y + 240, "Unlock this set");
            openTheUnlockDialog(phone);
            phone.tap("Watch video");
            phone.waitSeconds(0.3);
            assertNotNull(phone.find("REWARDED"));
            assertEquals(LastAction.AD_FULLSCREEN_SHOWING, GameSettings.INSTANCE.getLastAction());
            phone.waitSeconds(2.2);
            assertNull(phone.find("Watch video"));
            assertNull(phone.find("Unlock this set"));
            assertNotNull(phone.find("Start"));
        } finally {
            phone.stop();
        }
    }
}
