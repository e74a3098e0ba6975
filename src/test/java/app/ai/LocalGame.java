package app.ai;

import app.game.GameSettings;
import device.Phone;

/** A two-player game on one phone, played by taps (tests only). */
public final class LocalGame {
    private LocalGame() {
    }

    /** From the main menu into a local two-player game. */
    public static void start(Phone phone) {
        phone.tap("Two players");
        phone.waitSeconds(1);
        phone.tap("Local");
        phone.waitSeconds(1);
        phone.tap("Skip");
        phone.waitSeconds(1);
        // Each wait lets the previous screen transition finish before the next tap.
        phone.tap("Start");
        phone.waitSeconds(2);
    }

    /** Player 1 lines up four on the bottom row, player 2 stacking on top; the round ends. */
    public static void crossWinsARound(Phone phone) {
        Phone.Shown board = null;
        for (Phone.Shown s : phone.shown()) if (s.kind.equals("area")) board = s;
        if (board == null) throw new AssertionError("no board: " + phone.scene() + " " + phone.shown());
        // The area's text is "WIDTHxHEIGHT", so the part before x is its width in pixels.
        int width = Integer.parseInt(board.text.split("x")[0]);
        int columns = GameSettings.getInstance().getBoardSize().getColumns();
        for (int i = 0; i < 7; i++) {
            // Here 2*(i/2)+1 gives half-columns 1,1,3,3,5,5,7, so the taps go to columns
            // 0,0,1,1,2,2,3. With 7 columns and width 700 that is 50,150,250,350 px from the left.
            phone.tapAt(board.x - width / 2 + width * (2 * (i / 2) + 1) / (2 * columns), board.y);
            // The wait gives each checker time to fall before the next tap.
            phone.waitSeconds(1.8);
        }
    }

    /** The restart button: the next round. */
    public static void nextRound(Phone phone) {
        phone.tap("[gameIcRestart]");
        phone.waitSeconds(1.5);
    }

    /** The fullscreen ad that comes up within the time, or null. */
    public static Phone.Shown adWithin(Phone phone, double seconds) {
        // This polls every 0.2 s until the time runs out.
        for (double waited = 0; waited < seconds; waited += 0.2) {
            for (Phone.Shown shown : phone.shown()) if (shown.kind.equals("ad")) return shown;
            phone.waitSeconds(0.2);
        }
        return null;
    }
}
