/*
 * Plays a local two-player game through the phone driver and the Play helper. It checks that
 * colours alternate up a column, that a full column refuses a checker both from a tap and from a
 * direct onPutToColumn call, that four stacked in a column win, and that a board filled without a
 * line ends in a draw. It also drags the drop arrow 30 pixels aside and expects it back over
 * column 0. Finally it checks that the white-and-black set shows the nought score in a dark
 * colour.
 */
package app.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.ads.SceneManager;
import app.game.GameSettings;
import app.game.PieceColor;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.Gdx;
import com.veldenix.shared.multiplayer.data.Seed;
import device.Phone;
import game.tiles.StartArrowTile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Two players on one device: they take turns on the same board, under the same rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameLogicTest {

    /**
     * Total red and yellow checkers on screen; a refused drop leaves this number unchanged.
     */
    private static int count(Phone phone) {
        return Play.checkers(phone, "red").size() + Play.checkers(phone, "yellow").size();
    }

    @Test
    public void turnsAlternateAFullColumnIsRefusedAndFourInARowWins() {
        Phone phone = Play.toGame("Local");
        try {
            assertNotNull(phone.find("Player 1 starts"));
            // Six taps fill column 0 of the six-row board; player 1 starts, so rows 0, 2 and 4 are
            // red and rows 1, 3 and 5 are yellow.
            for (int i = 0; i < 6; i++) Play.tapColumn(phone, 0);
            phone.waitSeconds(1);
            for (int row = 0; row < 6; row++) {
                int[] cell = {0, row};
                assertTrue(Play.checkers(phone, row % 2 == 0 ? "red" : "yellow").stream().anyMatch(c -> java.util.Arrays.equals(c, cell)));
            }
            // The full column takes nothing, neither by a tap nor by the checker dropped over it.
            Play.tapColumn(phone, 0);
            // Calls the game logic on the render thread through postRunnable, past the input
            // layer, so the refusal is checked in the logic itself.
            Gdx.app.postRunnable(() -> SceneManager.getInstance().getGameScene().getLogic().onPutToColumn(0, Seed.CROSS));
            phone.waitSeconds(1.5);
            assertEquals(6, count(phone));

            // Player 1 is still to move and stacks four in the second column.
            for (int i = 0; i < 4; i++) {
                // Red goes to column 1 and yellow to column 2 three times, and red's fourth
                // checker in column 1 then completes rows 0 to 3. Yellow is skipped on the last
                // pass, so the game ends on red's line.
                Play.tapColumn(phone, 1);
                if (i < 3) Play.tapColumn(phone, 2);
            }
            assertTrue(Play.until(phone, 3, () -> phone.find("Player 1 wins") != null));
            // The highest red checker in column 1 is at row 3, the top of the winning four.
            assertArrayEquals(new int[] {1, 3}, Play.checkers(phone, "red").stream().filter(c -> c[0] == 1).reduce((a, b) -> a[1] > b[1] ? a : b).get());
            // The second shown item is read as player 1's score, now 1.
            assertEquals("1", phone.shown().get(1).text);

            // The next round: a full board without a line is a draw.
            phone.tap("[gameIcRestart]");
            // Fills the board on the render thread in a pattern where pairs of columns alternate
            // seeds and the pattern shifts by one each row. Runs along rows, columns and both
            // diagonals stop at two, so no four line up. Only cells[0][0] is left empty.
            Gdx.app.postRunnable(() -> {
                GameBoard board = SceneManager.getInstance().getGameScene().getLogic().board;
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 7; col++) board.cells[row][col].seed = (col / 2 + row) % 2 == 0 ? Seed.CROSS : Seed.NOUGHT;
                }
                board.cells[0][0].seed = Seed.EMPTY;
                // 41 placed checkers, so the tap below adds the 42nd and fills the 6x7 board.
                board.moveCount = 41;
            });
            // Lets the posted fill run before the tap.
            phone.waitSeconds(0.3);
            Play.tapColumn(phone, 0);
            assertTrue(Play.until(phone, 3, () -> phone.find("Draw") != null));
            // The third shown item is read as the draw count.
            assertEquals("1", phone.shown().get(2).text);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aCheckerDraggedALittleAsideGoesBackOverItsColumn() {
        Phone phone = Play.toGame("Local");
        try {
            // The tile's x before the drag, where it rests centred over its column.
            StartArrowTile tile = BoardState.tileAnimator;
            float centred = tile.getX();
            Phone.Shown arrow = phone.find("[gameArrowPutChecker]");
            View view = ((AndroidGraphics) ((AndroidApplication) phone.activity()).getGraphics()).getView();
            long down = SystemClock.uptimeMillis();
            // One gesture with a single down time: down on the arrow, then move and up 30 pixels
            // to the right. The drag is too short to reach the next column, so the tile must
            // return to column 0.
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
            for (int i = 0; i < 3; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], arrow.x + (i == 0 ? 0 : 30), arrow.y, 0));
                phone.waitSeconds(0.2);
            }
            phone.waitSeconds(1);
            assertEquals(0, tile.getCurrColumn());
            assertEquals(centred, tile.getX(), 0.5f);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void theBlackCheckerScoresInADarkColour() {
        Phone phone = Phone.launch(null);
        try {
            phone.tap("13");
            phone.tap("Continue");
            // The white and black set, chosen and unlocked (its rewarded video watched).
            Gdx.app.postRunnable(() -> {
                // Index 3 is the fourth pair in GameSetup.pairs, white crosses and black noughts.
                // It is set on the render thread.
                GameSettings.getInstance().setCheckerSet(GameSettings.getInstance().getCheckerSets().get(3));
                // Unlocks the chosen set as if its rewarded video had been watched.
                GameSettings.getInstance().unlockCheckerSet();
            });
            LocalGame.start(phone);
            assertEquals(PieceColor.black, GameSettings.getInstance().getCheckerSet().oColor);
            Color score = SceneManager.getInstance().getGameScene().txtScoreO.getStyle().fontColor;
            // Dark means every colour channel is below 0.5.
            assertTrue(score.toString(), score.r < 0.5f && score.g < 0.5f && score.b < 0.5f);
        } finally {
            // Puts the first set back in finally, so later tests on the GameSettings singleton
            // start with the default set.
            GameSettings.getInstance().setCheckerSet(GameSettings.getInstance().getCheckerSets().get(0));
            phone.stop();
        }
    }
}
