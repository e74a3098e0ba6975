package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import app.ads.DialogController;
import app.game.ConsentState;
import app.game.GameSettings;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import device.Phone;
import java.util.List;
import java.util.stream.Collectors;
import online.Opponent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An online game against the second client: moves both ways, turn timeouts, the opponent leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OnlineGameSceneTest {

    /** Joins the opponent's room (he plays X and opens) and waits until his first checker lands. */
    private static Phone joinOpponentsGame(String room) {
        Phone phone = Phone.launch(null);
        OnlineSteps.openLobby(phone);
        Opponent.command("create " + room);
        // The room has to reach the lobby list before "Join" can be tapped.
        phone.waitSeconds(1);
        phone.tap("Join");
        // Five seconds cover the join, the game's start and the opponent's opening move.
        phone.waitSeconds(5);
        return phone;
    }

    /** The checkers on the board of one colour (the score row's pictures stand above it). */
    private static long checkers(Phone phone, String colour) {
        // The y limit keeps out the score row's pictures above the board. It holds only for the
        // screen size set in @Config.
        return phone.shown().stream().filter(s -> s.text.equals("[" + colour + "]") && s.y > 1000).count();
    }

    @Test
    public void aMoveGoesThroughTheServerAndTheOpponentsMoveComesBack() {
        // The room text is board, rounds and seconds a turn: 6 x 7, three rounds, 30 s.
        Phone phone = joinOpponentsGame("6x7 3 30");
        try {
            assertEquals("OnlineGameScene", phone.scene());
            assertEquals(1, checkers(phone, "red"));
            Phone.Shown board = phone.find("[gameBoard]");
            phone.tapAt(board.x / 4, board.y); // the first column
            // The own checker is counted after its drop. The opponent's reply comes later and is
            // checked after four more seconds.
            phone.waitSeconds(1.5);
            assertEquals(1, checkers(phone, "yellow"));
            phone.waitSeconds(4);
            assertEquals(2, checkers(phone, "red"));
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    @Test
    public void twoTurnTimeoutsInARowEndTheGameWithBothScores() {
        // At two seconds a turn, nine seconds cover both lost turns and the change of round
        // between them.
        Phone phone = joinOpponentsGame("6x7 3 2");
        try {
            // Round 1 is lost on time, round 2 (which this player opens) too, and that ends the game.
            phone.waitSeconds(9);
            assertNotNull(phone.find("Your time is up"));
            // under "X VS O": the opponent's score (X, two rounds won), the ties and this player's
            Phone.Shown vs = phone.find("VS");
            // Only texts 50 to 200 px below "VS" count, in the order shown() lists them.
            assertEquals(List.of("2", "0", "0"), phone.shown().stream().filter(s -> s.y > vs.y + 50 && s.y < vs.y + 200)
                    .map(s -> s.text).collect(Collectors.toList()));
            phone.tap("Continue");
            phone.waitSeconds(1);
            assertEquals("OnlineMultiplayerScene", phone.scene());
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    @Test
    public void theOpponentLeavingEndsTheGame() {
        Phone phone = joinOpponentsGame("6x7 3 30");
        try {
            Opponent.command("leave");
            phone.waitSeconds(0.5);
            assertNotNull(phone.find("Your opponent left the game."));
            phone.tap("Menu");
            phone.waitSeconds(1);
            assertEquals("MainMenuScene", phone.scene());
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    /** Whether a checker of this colour on cells[col][row] (row 0 at the bottom) makes four in a row. */
    private static boolean makesFour(String[][] cells, int col, int row, String colour) {
        // Each direction is followed both ways from the cell, so a drop that fills a gap counts.
        // The 7 x 6 bounds fit only the 6x7 board.
        for (int[] d : new int[][] {{1, 0}, {0, 1}, {1, 1}, {1, -1}}) {
            // The run starts at 1 for the checker being placed.
            int run = 1;
            for (int sign = -1; sign <= 1; sign += 2) {
                for (int c = col + sign * d[0], r = row + sign * d[1]; c >= 0 && c < 7 && r >= 0 && r < 6
                        && colour.equals(cells[c][r]); c += sign * d[0], r += sign * d[1]) run++;
            }
            if (run >= 4) return true;
        }
        return false;
    }

    /**
     * This player (yellow) wins with a free column's top where he can, blocks the random opponent's
     * four, or else drops on the column whose top holds most of his checkers in a row; true if he won.
     */
    private static boolean playToTheEnd(Phone phone) {
        // The area's text is its pixel size as "width x height", and x, y are its centre.
        Phone.Shown area = phone.shown().stream().filter(s -> s.kind.equals("area")).findFirst().get();
        int width = Integer.parseInt(area.text.split("x")[0]);
        int height = Integer.parseInt(area.text.split("x")[1]);
        int left = area.x - width / 2;
        int bottom = area.y + height / 2;
        // The 6x7 board has 42 cells, so each player gets at most 21 turns.
        for (int turn = 0; turn < 21 && phone.find("You win!") == null && phone.find("You lose") == null; turn++) {
            String[][] cells = new String[7][6];
            for (Phone.Shown s : phone.shown()) {
                // Anything above the area's top edge is skipped, such as the score row's pictures.
                if (s.y < area.y - height / 2 || !(s.text.equals("[red]") || s.text.equals("[yellow]"))) continue;
                // Screen y grows downwards, so rows count up from the bottom edge. With width 1050
                // and a checker 225 px from the left edge, 225 * 7 / 1050 = 1 gives the second
                // column.
                cells[(s.x - left) * 7 / width][(bottom - s.y) * 6 / height] = s.text;
            }
            int best = -1;
            int bestRun = -1;
            for (int col = 0; col < 7; col++) {
                int top = 0;
                while (top < 6 && cells[col][top] != null) top++;
                if (top == 6) continue;
                // A win scores 100 and a block 50. Both outrank any run, since a run is at most 5.
                int run = makesFour(cells, col, top, "[yellow]") ? 100 : makesFour(cells, col, top, "[red]") ? 50 : 0;
                while (run < top && "[yellow]".equals(cells[col][top - 1 - run])) run++;
                // Only a strictly longer run replaces the best, so ties keep the leftmost column.
                if (run > bestRun) {
                    best = col;
                    bestRun = run;
                }
            }
            // The count is taken before the tap. The wait is for this player's checker plus the
            // reply, placed + 2.
            long placed = checkers(phone, "red") + checkers(phone, "yellow");
            // This is the column's centre. For best = 3 it is left + width * 7 / 14, the middle of
            // the area.
            phone.tapAt(left + width * (2 * best + 1) / 14, area.y);
            // The wait lasts at most 20 * 0.5 = 10 s, and stops early on a win, after which no
            // reply comes.
            for (int waited = 0; waited < 20 && checkers(phone, "red") + checkers(phone, "yellow") < placed + 2
                    && phone.find("You win!") == null; waited++) {
                phone.waitSeconds(0.5);
            }
            phone.waitSeconds(1);
        }
        return phone.find("You win!") != null;
    }

    @Test
    public void aWinnerWhoAgreedToRatingLeavesTheEndedGame() {
        GameSettings.getInstance().setConsentStatus(ConsentState.AGREED);
        try {
            // The opponent plays at random and may win a game: a lost one is left for a new one.
            for (int game = 0; game < 3; game++) {
                // Each game is a single round with 30 s a turn.
                Phone phone = joinOpponentsGame("6x7 1 30");
                try {
                    // A lost game still runs the finally block, so the next game starts with an
                    // empty server.
                    if (!playToTheEnd(phone)) continue;
                    phone.waitSeconds(2);
                    phone.tap("Continue");
                    phone.waitSeconds(1);
                    assertEquals("OnlineMultiplayerScene", phone.scene());
                    // Returning runs both finally blocks: the session ends and consent is reset.
                    return;
                } finally {
                    OnlineSteps.leave(phone);
                }
            }
            // This is reached only after three games without a win.
            fail("no game won");
        } finally {
            // The settings object outlives the test's app: the next test starts without consent.
            GameSettings.getInstance().setConsentStatus(ConsentState.UNKNOWN);
        }
    }

    @Test
    public void theEndOfGameDialogShownAgainShowsItsContentOnce() {
        Phone phone = joinOpponentsGame("6x7 3 30");
        try {
            Opponent.command("leave");
            phone.waitSeconds(0.5);
            // closed without leaving the scene, then the game ends once more
            Gdx.app.postRunnable(() -> {
                DialogController.dialogEndGame.remove();
                // Scores are all 0 and both callbacks do nothing; only the number of items drawn
                // matters.
                DialogController.INSTANCE.showGameEnd(new int[] {0, 0, 0}, "Your opponent left the game.", Color.WHITE, r -> { }, r -> { });
            });
            phone.waitSeconds(0.5);
            // Each text must appear exactly once, so the second showing may not stack its content
            // over the first.
            for (String shown : new String[] {"VS", "Menu", "Continue"}) {
                assertEquals(shown, 1, phone.shown().stream().filter(s -> s.text.equals(shown)).count());
            }
        } finally {
            OnlineSteps.leave(phone);
        }
    }
}
