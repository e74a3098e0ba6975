package app.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.debug.AppLog;
import app.game.Difficulty;
import app.game.GameSettings;
import board.BoardSize;
import com.veldenix.shared.multiplayer.data.Seed;
import org.junit.Before;
import org.junit.Test;

/** The computer's moves (player2, noughts) on every board, and the rules of the board it plays on. */
public class AiStrategyTest {
    private static final BoardSize[] SIZES = {BoardSize.BOARD_6x7, BoardSize.BOARD_7x7, BoardSize.BOARD_8x8, BoardSize.BOARD_9x9};

    @Before
    public void quiet() {
        // Logging is turned off so the search doesn't flood the test output.
        AppLog.enabled = false;
    }

    /**
     * Size and difficulty are global, so they must be set before the board is built.
     */
    private static GameBoard board(BoardSize size, Difficulty difficulty) {
        GameSettings.getInstance().setBoardSize(size);
        GameSettings.getInstance().setDifficulty(difficulty);
        return new GameBoard(Seed.CROSS, Seed.NOUGHT);
    }

    private static void put(GameBoard board, Seed seed, int row, int col) {
        board.cells[row][col].seed = seed;
        // Cells are set directly instead of dropped, so the move count has to be raised by hand.
        board.moveCount++;
    }

    @Test
    public void eachDifficultyAnswersAsItsLayoutSaysAndTheComputerWinsOrBlocks() {
        for (BoardSize size : SIZES) {
            int bottom = size.getRows() - 1;
            int last = size.getColumns() - 1;
            // Expert answers the player's centre opening on top of it, the layout's own reply.
            GameBoard board = board(size, Difficulty.EXPERT);
            // This is read after board() so it matches the current size. For 7 columns it is 3.
            int centre = GameBoard.cols / 2;
            put(board, Seed.CROSS, bottom, centre);
            // Rows count from the top, so bottom - 1 is directly above the opening.
            assertArrayEquals(size.name(), new int[] {bottom - 1, centre}, board.getBestMove());

            for (Difficulty difficulty : new Difficulty[] {Difficulty.MEDIUM, Difficulty.EXPERT}) {
                // Three crosses up the first column, three noughts up the last: the computer wins.
                board = board(size, difficulty);
                // This fills rows bottom, bottom - 1 and bottom - 2, which leaves bottom - 3 as
                // each column's fourth cell.
                for (int row = bottom; row > bottom - 3; row--) {
                    put(board, Seed.CROSS, row, 0);
                    put(board, Seed.NOUGHT, row, last);
                }
                assertArrayEquals(size + " " + difficulty, new int[] {bottom - 3, last}, board.getBestMove());
                // Without a line of its own it stops the crosses' one.
                board.cells[bottom][last].seed = Seed.EMPTY;
                board.cells[bottom - 1][last].seed = Seed.CROSS;
                board.cells[bottom][last - 2].seed = Seed.NOUGHT;
                assertArrayEquals(size + " " + difficulty, new int[] {bottom - 3, 0}, board.getBestMove());
            }
        }
    }

    @Test
    public void checkersFallToTheLowestFreeCellAndLinesOfFourOrMoreWin() {
        GameBoard board = board(BoardSize.BOARD_7x7, Difficulty.EASY);
        // The lowest free row is 6 on a 7-row board. Once the column is full the answer is -1.
        assertEquals(6, board.findDropRow(2));
        for (int row = 6; row >= 0; row--) put(board, row % 2 == 0 ? Seed.CROSS : Seed.NOUGHT, row, 2);
        assertFalse(board.isColumnFree(2));
        assertEquals(-1, board.findDropRow(2));

        // Two and two crosses with a gap: the checker between them makes five in a row.
        for (int col : new int[] {0, 1, 3, 4}) put(board, Seed.CROSS, 6, col);
        board.cells[6][2].seed = Seed.EMPTY;
        assertFalse(board.findLine(Seed.CROSS, true));
        board.cells[6][2].seed = Seed.CROSS;
        // The check runs from the placed cell, which joins two and two into five.
        assertTrue(WinChecker.isWinningMove(board.cells, board.cells[6][2]));
        assertTrue(board.findLine(Seed.CROSS, true));

        // A full board with no line of either seed is a draw.
        board = board(BoardSize.BOARD_6x7, Difficulty.EASY);
        for (int row = 0; row < 6; row++) {
            // Columns go in pairs, shifted each row. Row 0 is XXOOXXO and row 1 is OOXXOOX, so
            // nothing lines up four.
            for (int col = 0; col < 7; col++) put(board, ((col / 2 + row) % 2 == 0) ? Seed.CROSS : Seed.NOUGHT, row, col);
        }
        assertTrue(board.isBoardFull());
        // Seed.ANY asks for a line of either seed.
        assertFalse(board.findLine(Seed.ANY, false));
    }
}
