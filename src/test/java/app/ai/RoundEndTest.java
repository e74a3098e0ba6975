package app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ads.SceneManager;
import com.badlogic.gdx.Gdx;
import com.veldenix.shared.multiplayer.data.Seed;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What follows the end of a round against the computer: the rank-up congratulation, the rate
 * prompt, the interstitial every third round, a draw, and the automatic next round. The rounds are
 * set up in the game's board so that one tap ends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RoundEndTest {

    /** The round's board as the game holds it, changed on the render thread. */
    private static void setUp(Phone phone, java.util.function.Consumer<GameBoard> change) {
        // The board is only touched on the render thread. The short wait lets the change land
        // before the next tap.
        Gdx.app.postRunnable(() -> change.accept(SceneManager.getInstance().getGameScene().getLogic().board));
        phone.waitSeconds(0.3);
    }

    /** Three of the player's crosses up the first column: a tap there wins. */
    private static void winInOneTap(Phone phone) {
        setUp(phone, board -> {
            // Row 5 is the bottom, so the tap in column 0 drops into row 2 and makes four.
            for (int row = 5; row > 2; row--) board.cells[row][0].seed = Seed.CROSS;
            // The move count matches the three checkers placed, so the game's turn and end checks
            // stay consistent.
            board.moveCount = 3;
        });
        Play.tapColumn(phone, 0);
        assertTrue(Play.until(phone, 5, () -> phone.find("You win") != null));
    }

    private static void nextRound(Phone phone) {
        phone.tap("[gameIcRestart]");
        assertTrue(Play.until(phone, 3, () -> Play.open(phone)));
    }

    @Test
    public void aRankUpIsCongratulatedThreeWinsAskForARatingAndEveryThirdRoundShowsAnAd() {
        // Nine wins on the first board so far: the tenth makes a student.
        RuntimeEnvironment.getApplication().getSharedPreferences("progress", 0).edit()
                .putInt("BOARD_6x7.EASY.played", 9).putInt("BOARD_6x7.EASY.wins", 9).commit();
        // commit() writes synchronously, so the launched app reads these counts.
        Phone phone = Play.toGame("One player");
        try {
            winInOneTap(phone);
            assertTrue(Play.until(phone, 4, () -> phone.find("Congratulations!") != null));
            assertNotNull(phone.find("You got the rank Student!"));
            phone.tap("Continue");

            nextRound(phone);
            winInOneTap(phone);
            phone.waitSeconds(3);
            // A second win alone brings no rate prompt. The third win asks.
            assertNull(phone.find("Rate it!"));

            nextRound(phone);
            winInOneTap(phone);
            assertTrue(Play.until(phone, 4, () -> phone.find("Do you like the game? Rate it!") != null));
            phone.tap("Later");

            // A full board without a line is a draw.
            nextRound(phone);
            setUp(phone, board -> {
                for (int row = 0; row < 6; row++) {
                    // Column pairs and rows alternate, so no colour runs more than two in any
                    // direction.
                    for (int col = 0; col < 7; col++) board.cells[row][col].seed = (col / 2 + row) % 2 == 0 ? Seed.CROSS : Seed.NOUGHT;
                }
                // The top of column 0 stays open. The tap takes it, and move 42 fills the 6x7
                // board.
                board.cells[0][0].seed = Seed.EMPTY;
                board.moveCount = 41;
            });
            Play.tapColumn(phone, 0);
            assertTrue(Play.until(phone, 5, () -> phone.find("Draw") != null));

            // The fifth round is left for the sixth, which ends with the interstitial and, with the
            // automatic start switched on in the pause dialog, counts down into the seventh.
            nextRound(phone);
            phone.back();
            phone.tap("[gameSwitchOff]");
            phone.tap("Resume");
            phone.waitSeconds(1);
            nextRound(phone);
            assertEquals("1", phone.shown().get(4).text);
            winInOneTap(phone);
            // The sixth round is the second multiple of three, so it ends with the interstitial.
            assertTrue(Play.until(phone, 4, () -> phone.shown().stream().anyMatch(s -> s.kind.equals("ad"))));
            assertNull(phone.find("Rate it!"));
            assertTrue(Play.until(phone, 4, () -> Play.open(phone)));
            // No red checker means the countdown started a fresh board.
            assertTrue(Play.checkers(phone, "red").isEmpty());
            assertEquals("4", phone.shown().get(1).text);
        } finally {
            phone.stop();
        }
    }
}
