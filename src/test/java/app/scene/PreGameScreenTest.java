/*
 * Tests of the choices shown before a game against the computer, reached from One player and then
 * Skip. The step helper moves a chooser row on or back by tapping its right or left half. The
 * first test walks every row, checks that locked boards and checker sets lead to the unlock offer,
 * starts a game, and checks what is stored in SharedPreferences. The second checks that leaving
 * for the menu disposes of the button textures.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import app.ads.SceneManager;
import app.unlock.ParentalGate;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The choices before a game against the computer, and the game they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PreGameScreenTest {

    /** A tap on the right half of a chooser row (the next item), or on its left half. */
    private static void step(Phone phone, Phone.Shown row, boolean next) {
        // 160 pixels either side of the row's centre land on its right or left half; the 0.3 s
        // wait lets the row change before it is read again.
        phone.tapAt(row.x + (next ? 160 : -160), row.y);
        phone.waitSeconds(0.3);
    }

    private static Phone.Shown boardRow(Phone phone) {
        // The board row is found by a label such as "6 x 7"; get() throws if no such label is
        // shown.
        return phone.shown().stream().filter(s -> s.text.matches("\\d x \\d")).findFirst().get();
    }

    @Test
    public void eachRowChangesItsSettingLockedChoicesOfferTheUnlockAndStartPlaysWithTheChoices() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("One player");
            phone.waitSeconds(0.5);
            phone.tap("Skip");
            // 6 x 7 is the board chosen on a fresh install.
            assertEquals("6 x 7", boardRow(phone).text);

            // The boards in turn; those not won yet are locked and their Start opens the unlock.
            for (String board : new String[] {"7 x 7", "8 x 8", "9 x 9"}) {
                step(phone, boardRow(phone), true);
                assertEquals(board, boardRow(phone).text);
                assertNotNull(phone.find("wins on " + board + " to unlock"));
            }
            // The locked board's label opens the unlock offer, behind a parental gate when one is
            // asked for.
            phone.tap("to unlock");
            ParentalGate.passIfAsked(phone);
            assertNotNull(phone.find("Watch video"));
            phone.tap("[preGameIcClose]");
            phone.waitSeconds(0.5);
            // Three steps back from 9 x 9 return to 6 x 7, so the row moves both ways through the
            // four boards.
            for (int i = 0; i < 3; i++) step(phone, boardRow(phone), false);
            assertEquals("6 x 7", boardRow(phone).text);

            // The second checker set is locked too.
            Phone.Shown set = phone.find("[red]");
            step(phone, set, true);
            phone.tap("Unlock this set");
            phone.waitSeconds(0.5);
            assertNotNull(phone.find("Watch video"));
            phone.tap("[preGameIcClose]");
            phone.waitSeconds(0.5);
            // Back on the first set, so Start is not blocked by a locked set.
            step(phone, set, false);

            // Easy becomes Medium, which is stored as MEDIUM below.
            step(phone, phone.find("Easy"), true);
            assertNotNull(phone.find("Medium"));
            step(phone, phone.find("[BOARD_CLASSIC_BLUE]"), true);
            assertNotNull(phone.find("[BOARD_YELLOW_GRADIENT]"));
            // One step on from the first background is stored as background 1.
            step(phone, phone.find("Background"), true);
            Phone.Shown firstMove = phone.find("First move");
            // The tap 160 pixels right of and below the First move label picks the choice stored
            // as "O".
            phone.tapAt(firstMove.x + 160, firstMove.y + 160);
            // The left side is the one stored as NOUGHT.
            phone.tap("[sideSelectBorderLeft]");

            phone.tap("Start");
            phone.waitSeconds(1);
            assertEquals("GameScene", phone.scene());
            // The player plays the noughts (yellow) and moves first: the middle column takes one.
            Phone.Shown board = phone.shown().stream().filter(s -> s.kind.equals("area")).findFirst().get();
            // A tap on the centre of the board area drops into the middle column.
            phone.tapAt(board.x, board.y);
            phone.waitSeconds(1.5);
            // Screen y grows downward, so a y beyond the area's centre means the checker landed in
            // the lower half, where a drop into an empty column ends.
            assertTrue(phone.shown().stream().anyMatch(s -> s.text.equals("[yellow]") && s.x == board.x && s.y > board.y));
            // Mode 0 is MODE_PRIVATE; the values below show each choice was saved under its own
            // key once the game began.
            SharedPreferences stored = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("com.veldenix.connect4fourinarowfourinaline.settings", 0);
            assertEquals("BOARD_6x7", stored.getString("boardSize", null));
            assertEquals("MEDIUM", stored.getString("difficulty", null));
            assertEquals("BOARD_YELLOW_GRADIENT", stored.getString("boardTheme", null));
            assertEquals(1, stored.getInt("background", 0));
            assertEquals("O", stored.getString("firstStep", null));
            assertEquals("NOUGHT", stored.getString("side", null));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void leavingForTheMenuReleasesTheButtonTextures() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("One player");
            phone.waitSeconds(0.5);
            phone.tap("Skip");
            assertEquals("PreGameScreen", phone.scene());
            PreGameScreen preGame = SceneManager.getInstance().getPreGameScene();
            // The texture is taken before leaving, since the scene may no longer hold it
            // afterwards.
            Texture start = ((TextureRegionDrawable) preGame.startButton.getStyle().up).getRegion().getTexture();

            phone.back();
            assertEquals("MainMenuScene", phone.scene());
            // A disposed libGDX texture reads handle 0, so the release happens on the way back to
            // the menu.
            assertEquals(0, start.getTextureObjectHandle());
        } finally {
            phone.stop();
        }
    }
}
