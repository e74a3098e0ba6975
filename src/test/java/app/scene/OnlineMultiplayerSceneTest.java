/*
 * Tests of the online lobby, run under Robolectric against a scripted second client named Bob in
 * the lobby's texts, driven by text commands through Opponent, and in one test a third player,
 * Carol, run through her own MultiPlayerNetService. Each test launches the app, walks to the lobby
 * with OnlineSteps.openLobby, then acts by taps and commands. The tests check the scene name and
 * the texts on screen, with timed waits covering each server round trip. In the finally block
 * OnlineSteps.leave takes both players offline and clears the timers, so a room left by one test
 * is not seen by the next.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.game.GameSettings;
import board.BoardSize;
import com.veldenix.shared.multiplayer.data.Seed;
import device.Phone;
import online.MultiPlayerNetService;
import online.Opponent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The lobby: rooms per board, creating and joining a room, the host's answer, leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OnlineMultiplayerSceneTest {

    /** Creates a room with the pre-game's settings (6 x 7, 3 rounds, 30 s) and waits in the lobby. */
    private static void createRoom(Phone phone) {
        // The first Create opens the settings for a new room and the second, on that screen, sends
        // it; the waits give each screen and the server's answer time to arrive.
        phone.tap("Create");
        phone.waitSeconds(0.5);
        phone.tap("Create");
        phone.waitSeconds(1);
    }

    @Test
    public void aRoomCreatedByAnotherIsListedAndJoiningItStartsTheGame() {
        Phone phone = Phone.launch(null);
        try {
            OnlineSteps.openLobby(phone);
            // Bob must be absent before his room exists, so finding him later shows the list was
            // updated from the server.
            assertNull(phone.find("Bob"));
            // The command's fields are board, rounds and seconds per turn, matching the "6 x 7, 3
            // rounds, 30 s" used by createRoom.
            Opponent.command("create 6x7 5 20");
            phone.waitSeconds(1);
            // The listing shows the host, the board, his side X, the five rounds and a Join
            // button; the 20 seconds are not checked.
            for (String shown : new String[] {"Bob", "6x7", "X", "5", "Join"}) assertNotNull(shown, phone.find(shown));
            phone.tap("Join");
            phone.waitSeconds(3);
            assertEquals("OnlineGameScene", phone.scene());
            // "1/5" is the first round of the five set in the command.
            assertNotNull(phone.find("1/5"));
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    @Test
    public void theHostSeesTheJoinRequestAndAcceptsIt() {
        Phone phone = Phone.launch(null);
        try {
            OnlineSteps.openLobby(phone);
            createRoom(phone);
            assertEquals("OnlineMultiplayerScene", phone.scene());
            // The host sees his own room under his default name, with no Join button, since nobody
            // joins his own room.
            assertNotNull(phone.find("Player"));
            assertNull(phone.find("Join"));
            // With no room named, Bob joins the room that is listed, here the host's.
            Opponent.command("join");
            phone.waitSeconds(0.5);
            assertNotNull(phone.find("Bob wants to join your room"));
            phone.tap("Accept");
            phone.waitSeconds(1);
            assertEquals("OnlineGameScene", phone.scene());
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    @Test
    public void aRequestDeclinedOrLeftUnansweredFor30SecondsIsDeclined() {
        Phone phone = Phone.launch(null);
        try {
            OnlineSteps.openLobby(phone);
            createRoom(phone);
            // Cleared so that only this test's answers are counted below.
            Opponent.news.clear();
            Opponent.command("join");
            phone.waitSeconds(0.5);
            // The first request is declined by hand, the second by the 30-second limit.
            phone.tap("Decline");
            phone.waitSeconds(0.5);
            assertTrue(Opponent.news.contains("Player declines Bob"));
            assertNull(phone.find("Bob wants to join your room"));
            Opponent.command("join");
            // 32 seconds leave a two-second margin past the limit.
            phone.waitSeconds(32);
            assertNull(phone.find("Bob wants to join your room"));
            // Two declines in all: one from the tap, one from the timer.
            assertEquals(2, Opponent.news.stream().filter("Player declines Bob"::equals).count());
            assertEquals("OnlineMultiplayerScene", phone.scene());
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    /** A long toast (German: no room to join, six seconds) shown again while the first still runs. */
    @Test
    @Config(qualifiers = "de-w360dp-h640dp-xxhdpi")
    public void aToastShownAgainKeepsItsPlaceAndItsWholeTime() {
        Phone phone = Phone.launch(null);
        try {
            // A first run asks for the age before the menu, and the German locale may also show a
            // consent screen.
            if (phone.scene().equals("AgeChoiceScene")) {
                phone.tap("13");
                phone.tap("Weiter");
            }
            if (phone.scene().equals("ConsentScreen")) phone.tap("Ich stimme zu");
            phone.tap("Zwei Spieler");
            phone.waitSeconds(0.5);
            phone.tap("Online");
            phone.waitSeconds(0.5);
            phone.tap("Weiter");
            phone.waitSeconds(1);
            String noRooms = "Noch keine Räume. Erstelle deinen eigenen!";
            // With no room open, Auto shows the long toast.
            phone.tap("Auto");
            phone.waitSeconds(0.5);
            Phone.Shown first = phone.find(noRooms);
            // The second tap comes 3.5 s after the first, while the first six-second toast still
            // runs.
            phone.waitSeconds(3);
            phone.tap("Auto");
            phone.waitSeconds(0.5);
            // The toast shown again sits where the first one was, not stacked above or below it.
            assertEquals(first.y, phone.find(noRooms).y);
            // At about 8 s the first toast's six seconds are over, but one timed from the second
            // tap at 3.5 s runs until about 9.5 s, so it must still show.
            phone.waitSeconds(4);
            assertTrue(phone.shown().stream().anyMatch(s -> s.kind.equals("button") && s.text.equals(noRooms)));
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    @Test
    public void underABoardFilterOnlyThatBoardsRoomsAreListed() {
        // 7x7 is unlocked too; Carol, a third player, opens rooms on 6x7, Bob one on 7x7.
        GameSettings.getInstance().setUpdatedLastUnlockedBoard(BoardSize.BOARD_7x7);
        // Carol is a separate client outside the phone, so one test can have rooms from two other
        // players.
        MultiPlayerNetService carol = new MultiPlayerNetService("Carol");
        Phone phone = Phone.launch(null);
        try {
            OnlineSteps.openLobby(phone);
            Opponent.command("create 7x7 1 30");
            carol.createRoom(BoardSize.BOARD_6x7, 3, 30, Seed.CROSS);
            phone.waitSeconds(1);
            assertNotNull(phone.find("Bob"));
            // The selector steps on from all boards to 6x7.
            Phone.Shown boards = phone.find("All boards");
            // A tap 300 pixels right of the selector's label steps it forward one board.
            phone.tapAt(boards.x + 300, boards.y);
            // Checked right after the tap, with no wait, since no server answer is involved.
            assertNull(phone.find("Bob"));
            // Carol's new room replaces her first one, which leaves the list.
            carol.createRoom(BoardSize.BOARD_6x7, 3, 30, Seed.CROSS);
            phone.waitSeconds(1);
            assertNotNull(phone.find("Carol"));
            assertNull(phone.find("Bob"));
            // Bob joins Carol's room: its game starts.
            Opponent.command("join");
            // Bob's join goes to the only listed room, Carol's, and her acceptance starts that
            // game.
            carol.acceptJoin();
            phone.waitSeconds(1);
            // Rooms whose game has started leave the list, so neither host nor joiner is shown.
            assertNull(phone.find("Carol"));
            assertNull(phone.find("Bob"));
        } finally {
            carol.stop();
            OnlineSteps.leave(phone);
        }
    }

    @Test
    public void autoOnABoardWithoutRoomsLeavesAutoForTheNextTry() {
        Phone phone = Phone.launch(null);
        try {
            OnlineSteps.openLobby(phone);
            Opponent.command("create 6x7 1 30");
            phone.waitSeconds(1);
            // The selector steps back from all boards to 9 x 9, which is locked.
            Phone.Shown boards = phone.find("All boards");
            // Tapping left of the label steps back from all boards to the locked 9 x 9, where Auto
            // finds no room.
            phone.tapAt(boards.x - 300, boards.y);
            phone.tap("Auto");
            phone.waitSeconds(0.5);
            // Stepping forward again returns to all boards, where Auto finds Bob's 6x7 room and
            // joins it.
            phone.tapAt(boards.x + 300, boards.y);
            phone.tap("Auto");
            phone.waitSeconds(3);
            assertEquals("OnlineGameScene", phone.scene());
        } finally {
            OnlineSteps.leave(phone);
        }
    }

    @Test
    public void leavingTheLobbyTheHostMayRemoveTheRoom() {
        Phone phone = Phone.launch(null);
        try {
            OnlineSteps.openLobby(phone);
            createRoom(phone);
            // Back from the lobby with a room of his own, the host is asked whether to remove it.
            phone.back();
            phone.tap("Remove my room");
            phone.waitSeconds(0.5);
            assertEquals("MainMenuScene", phone.scene());
            // The command returns Bob's report; finding no room shows the removal reached the
            // server.
            assertEquals("Bob finds no room to join", Opponent.command("join"));
        } finally {
            OnlineSteps.leave(phone);
        }
    }
}
