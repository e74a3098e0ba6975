package app.ai;

import app.game.GameSettings;
import device.Phone;
import java.util.ArrayList;
import java.util.List;

/** The way into a game and a finger on the board's columns, as a player finds them on the screen. */
final class Play {
    private Play() {
    }

    /** A first run into a game: the age, the mode ("One player" or "Local"), the how-to skipped, Start. */
    static Phone toGame(String mode) {
        // Each launch starts a fresh app. The "13" tap gets past the age choice only while the
        // settings still hold no age.
        Phone phone = Phone.launch(null);
        phone.tap("13");
        phone.tap("Continue");
        // "Local" sits on the "Two players" panel, which needs time to open before its button can
        // be tapped.
        if (mode.equals("Local")) {
            phone.tap("Two players");
            phone.waitSeconds(1.5);
        }
        phone.tap(mode);
        phone.waitSeconds(0.5);
        phone.tap("Skip");
        phone.tap("Start");
        until(phone, 10, () -> open(phone));
        return phone;
    }

    /**
     * This is static, so a board listed for one phone stays here for later calls and later phones
     * in the same run.
     */
    private static int[] lastBoard;

    /**
     * The board: the area the screen lists with its size, "WxH" around its centre (while it takes
     * no touch, where it was last listed).
     */
    private static int[] board(Phone phone) {
        for (Phone.Shown s : phone.shown()) {
            if (s.kind.equals("area")) {
                String[] size = s.text.split("x");
                lastBoard = new int[] {s.x, s.y, Integer.parseInt(size[0]), Integer.parseInt(size[1])};
            }
        }
        // Only a board that was never listed fails. A board that is listed but not taking touches
        // falls back to its last place.
        if (lastBoard == null) throw new AssertionError("no board to tap: " + phone.shown());
        return lastBoard;
    }

    static void tapColumn(Phone phone, int column) {
        int[] b = board(phone);
        int columns = GameSettings.getInstance().getBoardSize().getColumns();
        // This taps the centre of the column, at the board's vertical middle. With the board
        // centred at x 540, 1000 wide and 7 columns, column 0 lands at 540 - 500 + 1000*1/14 =
        // 111.
        phone.tapAt(b[0] - b[2] / 2 + b[2] * (2 * column + 1) / (2 * columns), b[1]);
        // This gives the checker time to fall before the next look at the screen.
        phone.waitSeconds(1.5);
    }

    /** Waits, as a player does, until the screen shows what is awaited (at most the given seconds). */
    static boolean until(Phone phone, double seconds, java.util.function.BooleanSupplier shown) {
        // The screen is checked every half second, so 10 seconds means up to 20 checks.
        for (double waited = 0; waited < seconds; waited += 0.5) {
            if (shown.getAsBoolean()) return true;
            phone.waitSeconds(0.5);
        }
        // One more check after the last wait, so even a zero budget looks once.
        return shown.getAsBoolean();
    }

    /** Whether the board takes a tap now. */
    static boolean open(Phone phone) {
        return phone.shown().stream().anyMatch(s -> s.kind.equals("area"));
    }

    /** The checkers on the board of a colour, as {column, row from the bottom}. */
    static List<int[]> checkers(Phone phone, String colour) {
        int[] b = board(phone);
        int columns = GameSettings.getInstance().getBoardSize().getColumns();
        int rows = GameSettings.getInstance().getBoardSize().getRows();
        List<int[]> found = new ArrayList<>();
        for (Phone.Shown s : phone.shown()) {
            int left = b[0] - b[2] / 2;
            int bottom = b[1] + b[3] / 2;
            // Only this colour's checkers count, and only those right of the board's left edge and
            // between its top and bottom.
            if (!s.text.equals("[" + colour + "]") || s.x < left || s.y > bottom || s.y < bottom - b[3]) continue;
            // Rows count up from the bottom edge. With the bottom at y 1500, a height of 600 and 6
            // rows, a checker at y 1350 gives 150*6/600 = row 1.
            found.add(new int[] {(s.x - left) * columns / b[2], (bottom - s.y) * rows / b[3]});
        }
        return found;
    }
}
