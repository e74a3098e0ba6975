package app.scene;

import app.ads.ServiceManager;
import app.bridge.MultiPlayerNetFacade;
import com.badlogic.gdx.utils.Timer;
import device.Phone;
import online.Opponent;

/** The taps that lead to online play, shared by the online tests; and the end of a test's session. */
public final class OnlineSteps {
    private OnlineSteps() {
    }

    /** From the start (age choice on a first run) through the menu to the online checklist. */
    public static void openChecklist(Phone phone) {
        // The age choice appears only on a first run.
        if (phone.scene().equals("AgeChoiceScene")) {
            phone.tap("13");
            phone.tap("Continue");
        }
        phone.tap("Two players");
        phone.waitSeconds(0.5);
        phone.tap("Online");
        phone.waitSeconds(0.5);
    }

    /** On to the lobby, every step of the checklist met. */
    public static void openLobby(Phone phone) {
        openChecklist(phone);
        phone.tap("Continue");
        phone.waitSeconds(1);
    }

    /**
     * Both players go offline and the game's timers stop, so the next test of the class meets an
     * empty server and no task of this test's game.
     */
    public static void leave(Phone phone) {
        // The opponent leaves first, with half a second for the server to pass it on.
        Opponent.command("leave");
        phone.waitSeconds(0.5);
        ((MultiPlayerNetFacade) ServiceManager.getInstance().multiPlayerApi).stopIfActive();
        phone.stop();
        // The libGDX Timer instance is static and outlives this test's app, so its tasks are
        // dropped here.
        Timer.instance().clear();
    }
}
