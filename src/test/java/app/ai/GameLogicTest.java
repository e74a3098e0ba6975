package app.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ads.SceneManager;
import com.badlogic.gdx.Gdx;
import com.veldenix.shared.multiplayer.data.Seed;
import device.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Two players on one device: they take turns on the same board, under the same rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameLogicTest {

    private static int count(Phone phone) {
        return Play.checkers(phone, "red").size() + Play.checkers(phone, "yellow").size();
    }

    @Test
    public void turnsAlternateAFullColumnIsRefusedAndFourInARowWins() {
        Phone phone = Play.toGame("Local");
        try {
            assertNotNull(phone.find("Player 1 starts"));
            for (int i = 0; i < 6; i++) Play.tapColumn(phone, 0);
            phone.waitSeconds(1);
            for (int row = 0; row < 6; row++) {
                int[] cell = {0, row};
                assertTrue(Play.checkers(phone, row % 2 == 0 ? "red" : "yellow").stream().anyMatch(c -> java.util.Arrays.equals(c, cell)));
            }
            // The full column takes nothing, neither by a tap nor by the checker dropped over it.
            Play.tapColumn(phone, 0);
            Gdx.app.postRunnable(() -> SceneManager.getInstance().getGameScene().getLogic().onPutToColumn(0, Seed.CROSS));
            phone.waitSeconds(1.5);
            assertEquals(6, count(phone));

            // Player 1 is still to move and stacks four in the second column.
            for (int i = 0; i < 4; i++) {
                Play.tapColumn(phone, 1);
                if (i < 3) Play.tapColumn(phone, 2);
            }
            assertTrue(Play.until(phone, 3, () -> phone.find("Player 1 wins") != null));
            assertArrayEquals(new int[] {1, 3}, Play.checkers(phone, "red").stream().filter(c -> c[0] == 1).reduce((a, b) -> a[1] > b[1] ? a : b).get());
            assertEquals("1", phone.shown().get(1).text);

            // The next round: a full board without a line is a draw.
            phone.tap("[gameIcRestart]");
            Gdx.app.postRunnable(() -> {
                GameBoard board = SceneManager.getInstance().getGameScene().getLogic().board;
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 7; col++) board.cells[row][col].seed = (col / 2 + row) % 2 == 0 ? Seed.CROSS : Seed.NOUGHT;
                }
                board.cells[0][0].seed = Seed.EMPTY;
                board.moveCount = 41;
            });
            phone.waitSeconds(0.3);
            Play.tapColumn(phone, 0);
            assertTrue(Play.until(phone, 3, () -> phone.find("Draw") != null));
            assertEquals("1", phone.shown().get(2).text);
        } finally {
            phone.stop();
        }
    }
}
