/*
 * Holds the grid of cells for a drop-style board whose size and win length come from settings. It
 * answers questions about the grid: where a disc lands, which columns are still free, and whether
 * a line of winLength matching seeds exists. Move choice is handed to a strategy picked from the
 * board size, and that strategy plays player2. The line search fills a shared scratch array,
 * lineCells, through one of four select methods and tests it, copying it into winningCells when
 * asked. Board dimensions are static, so the most recently constructed board sets rows and cols
 * for every caller.
 */
package app.ai;

import app.debug.AppLog;
import app.game.GameSettings;
import com.veldenix.shared.multiplayer.data.Seed;

import java.util.ArrayList;
import java.util.List;

public class GameBoard {

    /**
     * Static and overwritten by each constructor call, so all code reading these sees the size of
     * the latest board built.
     */
    public static int rows;
    public static int cols;

    public Cell[][] cells;      // indexed [row][col]
    /**
     * Scratch buffer of winLength cells, refilled by each select method and read by isLineOf and
     * saveWinningLine.
     */
    private Cell[] lineCells;   // used to check raw win conditions

    /**
     * Filled only when findLine runs with giveScore set; it holds the board's own Cell objects,
     * not copies made here.
     */
    public List<Cell> winningCells;

    // containing cells of winning combination

    private BaseAiStrategy strategy;

    public Seed player1;
    public Seed player2;
    private String tag = "GameLogic";

    /**
     * Tallies survive reset(), which does not touch them.
     */
    public int crossWins = 0;
    public int noughtWins = 0;
    public int drawCount = 0;
    
    /**
     * Set back to 0 by reset(); isBoardFull compares it against rows * cols, so it has to count
     * every disc placed.
     */
    public int moveCount;

    public boolean isGameOver;
    public boolean isDraw;

    private final int winLength;

    public GameBoard(final Seed player1, final Seed player2) {
        //  read this information from app settings
        rows = GameSettings.getInstance().getBoardSize().getRows();
        cols = GameSettings.getInstance().getBoardSize().getColumns();

        this.player1 = player1;
        this.player2 = player2;
        winLength = GameSettings.getInstance().getWinLength();

        cells = new Cell[rows][cols];

        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                cells[r][c] = new Cell(r, c);

        // reset() runs before the strategy, winningCells and lineCells exist, which works because
        // it only touches cells and BoardState.
        reset();
        createStrategy();
        strategy.setSeed(player2);

        winningCells = new ArrayList<>(winLength);
        // Both are sized by winLength, so each select method writes exactly winLength entries.
        lineCells = new Cell[winLength];
    }

    private void saveWinningLine() {
        winningCells.clear();
        for (Cell cell : lineCells)
            winningCells.add(cell);
    }

    private void selectRow(int r, int c0) {
        // Caller must ensure c0 + winLength - 1 < cols; findLine checks this before calling.
        for (int i = 0; i < winLength; i++) lineCells[i] = cells[r][c0 + i];
    }

    private void selectColumn(int r0, int c) {
        for (int i = 0; i < winLength; i++) lineCells[i] = cells[r0 + i][c];
    }

    private void selectAntiDiagonal(int r0, int c0) {
        // Walks down and to the left; the caller ensures c0 - (winLength - 1) >= 0 and r0 +
        // winLength - 1 < rows.
        for (int i = 0; i < winLength; i++) lineCells[i] = cells[r0 + i][c0 - i];
    }

    private void selectDiagonal(int r0, int c0) {
        for (int i = 0; i < winLength; i++) lineCells[i] = cells[r0 + i][c0 + i];
    }

    private void createStrategy() {
        // Board sizes without a case here fall back to the same strategy as BOARD_6x7.
        switch (GameSettings.getInstance().getBoardSize()) {
            case BOARD_6x7:
                strategy = new Board5x3Layout(this);
                break;

            case BOARD_7x7:
                strategy = new Board6x3Layout(this);
                break;

            case BOARD_8x8:
                strategy = new Board7Layout(this);
                break;

            case BOARD_9x9:
                strategy = new Board8x4Layout(this);
                break;

            default:
                strategy = new Board5x3Layout(this);
                break;
        }
    }

    private boolean isLineOf(Seed player) {
        // With ANY, the first cell's seed becomes the target, so the line matches when all its
        // cells share one seed.
        if (player == Seed.ANY) player = lineCells[0].seed;

        for (int i = 0; i < lineCells.length; i++)
            if (lineCells[i].seed != player) return false;

        return true;
    }

    public int[] getBestMove() {
        return strategy.chooseMove();
    }

    public int firstEmptyColumn() {
        // Row 0 is the top row, so a column has room exactly when its top cell is empty; this
        // returns the leftmost such column.
        for (int x = 0; x < cols; x++)
            if (cells[0][x].seed == Seed.EMPTY)
                return x;
        return -1;
    }

    // returns the row where a disc dropped in column would land (-1 = full)
    public int findDropRow(int column) {
        // Scans from the bottom row upward and returns the first empty cell, e.g. with 6 rows and
        // the bottom two cells filled it returns 3.
        for (int r = rows - 1; r >= 0; r--)
            if (cells[r][column].seed == Seed.EMPTY)
                return r;
        return -1;
    }

    public boolean isNearlyFull() {
        // True once moveCount reaches winLength - 1, e.g. after 3 moves when winLength is 4.
        return moveCount >= GameSettings.getInstance().getWinLength() - 1;
    }

    public boolean isColumnFree(int column) {
        return cells[0][column].seed == Seed.EMPTY;
    }

    public boolean isBoardFull() {
        // E.g. a board of 6 rows by 7 columns counts as full at 42 moves.
        return moveCount == rows * cols;
    }

    public boolean hasWinLine() {
        return findLine(Seed.ANY, false);
    }

    // Looks from every occupied cell for winLength cells of the given seed (ANY = all the same seed)
    // to the right, downward and along both diagonals; if giveScore is set, the line found is kept in winningCells.
    public boolean findLine(Seed player, Boolean giveScore) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Each line is tested only from its first cell, and that cell is always
                // lineCells[0]; skipping empties therefore keeps ANY from matching a run of empty
                // cells.
                if (cells[r][c].seed == Seed.EMPTY) continue;

                if (c + winLength - 1 < cols) {
                    selectRow(r, c);
                    if (isLineOf(player)) {
                        if (giveScore) saveWinningLine();
                        return true;
                    }
                }

                // The column and both diagonals all run downward, so they share this row bound;
                // each diagonal adds its own column bound.
                if (r + winLength - 1 < rows) {
                    selectColumn(r, c);
                    if (isLineOf(player)) {
                        if (giveScore) saveWinningLine();
                        return true;
                    }

                    if (c + winLength - 1 < cols) {
                        selectDiagonal(r, c);
                        if (isLineOf(player)) {
                            if (giveScore) saveWinningLine();
                            return true;
                        }
                    }

                    if (c - (winLength - 1) >= 0) {
                        selectAntiDiagonal(r, c);
                        if (isLineOf(player)) {
                            if (giveScore) saveWinningLine();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void reset() {
    	AppLog.logDebugTagged(tag, "Game reset");

        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                cells[r][c].seed = Seed.EMPTY;

        isDraw = false;
        isGameOver = false;

        moveCount = 0;

        // BoardState is static, so resetting any board also clears the shared tile map and board
        // group.
        BoardState.tilesByName.clear();
        BoardState.boardGroup.clearChildren();
    }
}
