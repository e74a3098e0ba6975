package com.veldenix.connect4fourinarowfourinaline.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.ads.ServiceManager;
import app.game.GameSettings;
import app.game.LastAction;
import app.multiplayer.MultiPlayerNetListener;
import board.BoardSize;
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus;
import com.veldenix.shared.multiplayer.data.Seed;
import device.Phone;
import gameservices.GameSession;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import online.MultiPlayerNetService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** What the launcher does when the app goes to the background, comes back and is closed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LifecycleTest {
    private static final BoardSize BOARD = BoardSize.defaultBoard();
    /**
     * Written from Bob's listener while the test reads it. putAll keeps the latest room list for
     * each board.
     */
    private final Map<BoardSize, Map<?, ?>> bobSees = new ConcurrentHashMap<>();
    private MultiPlayerNetService bob;

    /** Connects the game to the multiplayer server with a room of its own, which Bob, another player, can see. */
    private Phone launchWithARoom() {
        Phone phone = Phone.launch(null);
        ServiceManager.getInstance().initMultiPlayer();
        ServiceManager.getInstance().multiPlayerApi.createRoom(BOARD, 3, 30, Seed.CROSS);
        bob = new MultiPlayerNetService("Bob");
        // The proxy answers every listener call with null and keeps only the room lists. Other
        // callbacks are ignored.
        bob.connect((MultiPlayerNetListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MultiPlayerNetListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRoomsResult")) bobSees.putAll((Map<BoardSize, Map<?, ?>>) args[0]);
                    return null;
                }));
        // One room, the game's own, shows the game is online before any lifecycle step.
        assertEquals(1, roomsBobSees(phone));
        return phone;
    }

    /**
     * Asks the server again for the rooms on BOARD and waits half a second. The count comes from
     * the latest answer Bob got.
     */
    private int roomsBobSees(Phone phone) {
        bob.observeRooms(List.of(BOARD), ObserveRoomsStatus.SHOW);
        phone.waitSeconds(0.5);
        return bobSees.get(BOARD).size();
    }

    /**
     * Counts the shop log lines that start a purchases query. A rise in the count shows that
     * coming back asked the store again.
     */
    private static long billingQueries() {
        return ShadowLog.getLogsForTag("shop").stream().filter(l -> l.msg.contains("fetchPurchasedItems start query")).count();
    }

    @Test
    public void leavingComingBackAndClosing() {
        Phone phone = launchWithARoom();
        try (NoExit noExit = NoExit.install()) {
            AndroidLauncher launcher = (AndroidLauncher) phone.activity();
            GameSession.instance.signIn();
            // A fullscreen ad leaves the app for a while: the online session is kept.
            GameSettings.getInstance().setLastAction(LastAction.AD_FULLSCREEN_SHOWING);
            phone.home();
            phone.reopen();
            // The room is still listed, so the trip to the background during the ad kept
            // multiplayer running.
            assertEquals(1, roomsBobSees(phone));

            // Leaving the app stops the network observer and multiplayer; coming back starts the
            // observer again and refreshes the purchases.
            phone.home();
            assertFalse(launcher.netObserverManager.isStarted().get());
            long queries = billingQueries();
            phone.reopen();
            assertTrue(launcher.netObserverManager.isStarted().get());
            assertTrue(billingQueries() > queries);
            // No rooms: a plain trip to the background stopped multiplayer, and the game's room
            // went with it.
            assertEquals(0, roomsBobSees(phone));

            // Closing releases the services and ends the process (quit() is safe under NoExit).
            assertThrows(RuntimeException.class, phone::quit);
            assertEquals(1, noExit.exits);
            assertFalse(GameSession.instance.isConnected());
        } finally {
            phone.stop();
        }
    }
}
