/*
 * Plays against the computer on the default 6x7 easy board through the phone driver. It checks one
 * tap and the computer's answer, then a whole round in which the player always picks the leftmost
 * column with room. The result must show in the score row and be counted by ProgressManager, and
 * the restart button must start a new round. It also checks that the hint marks where the next
 * checker lands, and that undo removes both the player's checker and the computer's answer.
 * Finally it checks that leaving to the main menu ends the single Timer thread the game started.
 */
package app.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ads.ProgressManager;
import app.game.Difficulty;
import board.BoardSize;
import device.Phone;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One player against the computer on the first board, from the start as a new player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OnePlayerLogicTest {

    /**
     * Counts checkers of both colours whose first coordinate is the column. The board has six
     * rows, so 6 means the column is full.
     */
    private static int inColumn(Phone phone, int column) {
        int count = 0;
        for (String colour : new String[] {"red", "yellow"}) {
            for (int[] checker : Play.checkers(phone, colour)) if (checker[0] == column) count++;
        }
        return count;
    }

    @Test
    public void aTappedColumnTakesTheCheckerTheComputerAnswersAndTheRoundEndsWithItsResult() {
        Phone phone = Play.toGame("One player");
        try {
            assertEquals("GameScene", phone.scene());
            Play.tapColumn(phone, 3);
            // Waits up to 10 seconds for Play.open, which holds again once the computer has
            // answered.
            assertTrue(Play.until(phone, 10, () -> Play.open(phone)));
            // The first red checker sits at column 3, row 0, the bottom of the centre column.
            assertArrayEquals(new int[] {3, 0}, Play.checkers(phone, "red").get(0));
            assertEquals(1, Play.checkers(phone, "yellow").size());

            // The player keeps to the first column with room until the round ends.
            String[] results = {"You win!", "Draw", "You lose"};
            // At most 21 turns: the board has 42 cells, and each turn adds the player's checker
            // and usually the computer's answer.
            for (int turn = 0; turn < 21 && Play.open(phone); turn++) {
                int column = 0;
                while (inColumn(phone, column) == 6) column++;
                Play.tapColumn(phone, column);
                // Returns once play is open again or a result text has appeared; the returned
                // boolean is not used.
                Play.until(phone, 10, () -> Play.open(phone) || phone.find("You ") != null || phone.find("Draw") != null);
            }
            int result = 0;
            while (phone.find(results[result]) == null) result++;
            List<Phone.Shown> shown = phone.shown();
            int scoreY = shown.get(1).y;
            // The scores are the single-digit texts on the same row (equal y) as the second shown
            // item, taken in shown order.
            int[] scores = shown.stream().filter(s -> s.y == scoreY && s.text.matches("\\d")).mapToInt(s -> Integer.parseInt(s.text)).toArray();
            int[] expected = new int[3];
            // Only the outcome's slot is 1; for example, a loss gives {0, 0, 1}.
            expected[result] = 1;
            assertArrayEquals(expected, scores);
            // The finished round counts as one game on 6x7 easy, the defaults for a new player.
            assertEquals(1, ProgressManager.getInstance().getGamesCount(BoardSize.BOARD_6x7, Difficulty.EASY));

            // Without the automatic start the new-round button starts the next round.
            phone.waitSeconds(3);
            // After 3 seconds the result is still shown, because no new round starts by itself.
            assertEquals(results[result], phone.find(results[result]).text);
            phone.tap("[gameIcRestart]");
            assertNotNull(phone.find("Your turn"));
            assertTrue(Play.checkers(phone, "red").isEmpty() && Play.checkers(phone, "yellow").isEmpty());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void hintPaidWithTheRewardedVideoMarksTheCellWhereTheNextCheckerLands() {
        Phone phone = Play.toGame("One player");
        try {
            Play.tapColumn(phone, 1);
            assertTrue(Play.until(phone, 10, () -> Play.open(phone)));
            // Pays for the hint with the rewarded video; the hint tile appears once the video is
            // done.
            phone.tap("hint");
            assertTrue(Play.until(phone, 10, () -> !Play.checkers(phone, "hintTile").isEmpty()));
            int[] hinted = Play.checkers(phone, "hintTile").get(0);
            // The hinted row equals the number of checkers already in its column, which is its
            // lowest free cell when rows count from 0 at the bottom.
            assertEquals(hinted[1], inColumn(phone, hinted[0]));

            Play.tapColumn(phone, hinted[0]);
            assertTrue(Play.until(phone, 10, () -> Play.open(phone)));
            assertTrue(Play.checkers(phone, "red").stream().anyMatch(c -> Arrays.equals(c, hinted)));
            // Playing the hinted cell removes the hint tile.
            assertTrue(Play.checkers(phone, "hintTile").isEmpty());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void undoTakesBackTheLastCheckerAndTheComputersAnswer() {
        Phone phone = Play.toGame("One player");
        try {
            Play.tapColumn(phone, 0);
            assertTrue(Play.until(phone, 10, () -> Play.open(phone)));
            // The computer's first answer, kept to compare after undo.
            List<int[]> firstAnswer = Play.checkers(phone, "yellow");
            Play.tapColumn(phone, 6);
            assertTrue(Play.until(phone, 10, () -> Play.open(phone)));
            assertEquals(2, Play.checkers(phone, "yellow").size());

            phone.tap("undo");
            // Undo is done when one red checker is left: the red in column 6 and the second yellow
            // both go, and the first pair of moves stays.
            assertTrue(Play.until(phone, 10, () -> Play.checkers(phone, "red").size() == 1));
            assertArrayEquals(new int[] {0, 0}, Play.checkers(phone, "red").get(0));
            assertArrayEquals(firstAnswer.get(0), Play.checkers(phone, "yellow").get(0));
            assertEquals(1, Play.checkers(phone, "yellow").size());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void leavingTheGameEndsItsTimerThread() throws InterruptedException {
        // Threads alive before the game starts, so that only threads started by this game are
        // counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Phone phone = Play.toGame("One player");
        try {
            Play.tapColumn(phone, 3);
            assertTrue(Play.until(phone, 10, () -> Play.open(phone)));
            Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
            timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
            // Exactly one new thread with the Timer- prefix, the name java.util.Timer gives its
            // thread by default.
            assertEquals(1, timers.size());

            // Back and then the Menu button lead from the game to the main menu scene.
            phone.back();
            phone.tap("Menu");
            phone.waitSeconds(1);
            assertEquals("MainMenuScene", phone.scene());
            for (Thread timer : timers) {
                // Waits up to 2 seconds for each timer thread to end after the game scene is left.
                timer.join(2000);
                assertFalse(timer.isAlive());
            }
        } finally {
            phone.stop();
        }
    }
}
