package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.GameSettings;
import board.BoardSize;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The how-to a first game starts with: it plays itself on the first board and can be left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HowToSceneTest {

    private static long checkersOn(Phone phone, int x) {
        // A checker counts as on a column when its centre is within 5 pixels of the column's x.
        return phone.shown().stream().filter(s -> s.text.equals("[red]") && Math.abs(s.x - x) < 5).count();
    }

    @Test
    public void theFirstGameShowsTheDemonstrationOnceAndTheBackKeyLeavesIt() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("One player");
            phone.waitSeconds(0.5);
            assertEquals("HowToScene", phone.scene());
            assertEquals(BoardSize.BOARD_6x7, GameSettings.getInstance().getBoardSize());
            assertNotNull(phone.find("Skip"));
            // The last column (x 959 on this screen) gets its cross by itself, which completes a
            // diagonal of four; then the game is offered.
            assertEquals(0, checkersOn(phone, 959));
            // This waits up to 60 half seconds, that is 30 seconds.
            for (int i = 0; i < 60 && phone.find("Ready to play?") == null; i++) phone.waitSeconds(0.5);
            assertNotNull(phone.find("Start the game"));
            assertEquals(1, checkersOn(phone, 959));

            phone.back();
            assertEquals("PreGameScreen", phone.scene());
            phone.back();
            // The how-to has been shown once, so "One player" now goes straight to the pre-game
            // screen.
            phone.tap("One player");
            phone.waitSeconds(0.5);
            assertEquals("PreGameScreen", phone.scene());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aTapOnTheHighlightedLastColumnDropsItsCrossOnce() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            phone.tap("One player");
            // The second step highlights the last column (x 959 on this screen) and waits for a tap.
            for (int i = 0; i < 60 && phone.shown().stream().noneMatch(s -> s.text.equals("[rectBoardColTouchGreen]") && Math.abs(s.x - 959) < 5); i++) {
                phone.waitSeconds(0.5);
            }
            // The tap lands on the highlighted column's x.
            phone.tapAt(959, 1195);
            for (int i = 0; i < 60 && phone.find("Ready to play?") == null; i++) phone.waitSeconds(0.5);
            // The extra wait gives any second cross time to drop, so a count of 1 proves the tap
            // dropped only one.
            phone.waitSeconds(7.5);
            assertEquals("HowToScene", phone.scene());
            assertEquals(1, checkersOn(phone, 959));
        } finally {
            phone.stop();
        }
    }
}
