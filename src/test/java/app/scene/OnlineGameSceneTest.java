package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.ads.DialogController;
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
        phone.waitSeconds(1);
        phone.tap("Join");
        phone.waitSeconds(5);
        return phone;
    }

    /** The checkers on the board of one colour (the score row's pictures stand above it). */
    private static long checkers(Phone phone, String colour) {
        return phone.shown().stream().filter(s -> s.text.equals("[" + colour + "]") && s.y > 1000).count();
    }

    @Test
    public void aMoveGoesThroughTheServerAndTheOpponentsMoveComesBack() {
        Phone phone = joinOpponentsGame("6x7 3 30");
        try {
            assertEquals("OnlineGameScene", phone.scene());
            assertEquals(1, checkers(phone, "red"));
            Phone.Shown board = phone.find("[gameBoard]");
            phone.tapAt(board.x / 4, board.y); // the first column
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
        Phone phone = joinOpponentsGame("6x7 3 2");
        try {
            // Round 1 is lost on time, round 2 (which this player opens) too, and that ends the game.
            phone.waitSeconds(9);
            assertNotNull(phone.find("Your time is up"));
            // under "X VS O": the opponent's score (X, two rounds won), the ties and this player's
            Phone.Shown vs = phone.find("VS");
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

    @Test
    public void theEndOfGameDialogShownAgainShowsItsContentOnce() {
        Phone phone = joinOpponentsGame("6x7 3 30");
        try {
            Opponent.command("leave");
            phone.waitSeconds(0.5);
            // closed without leaving the scene, then the game ends once more
            Gdx.app.postRunnable(() -> {
                DialogController.dialogEndGame.remove();
                DialogController.INSTANCE.showGameEnd(new int[] {0, 0, 0}, "Your opponent left the game.", Color.WHITE, r -> { }, r -> { });
            });
            phone.waitSeconds(0.5);
            for (String shown : new String[] {"VS", "Menu", "Continue"}) {
                assertEquals(shown, 1, phone.shown().stream().filter(s -> s.text.equals(shown)).count());
            }
        } finally {
            OnlineSteps.leave(phone);
        }
    }
}
