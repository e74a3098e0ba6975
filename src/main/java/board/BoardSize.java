/*
 * Fixed set of board dimensions with their win counts, plus helpers that step through the four
 * playable sizes in a ring. BOARD_ALL is reached from the ends of that ring only when screenShot
 * is set.
 */
package board;

/**
 * Enum type BoardSize: use defined sizes only
 */
public enum BoardSize {
    /**
     * Arguments are columns, rows, requiredWins, so BOARD_6x7 has 7 columns and 6 rows. BOARD_ALL is
     * all zeros and is not in playableBoards.
     */
    BOARD_ALL(0, 0, 0),
    BOARD_6x7(7, 6, 0),
    BOARD_7x7(7, 7, 10),
    BOARD_8x8(8, 8, 10),
    BOARD_9x9(9, 9, 10);

    private int rows;
    private int columns;
    private int requiredWins;

    BoardSize(int columns, int rows, int requiredWins) {
        this.rows = rows;
        this.columns = columns;
        this.requiredWins = requiredWins;
    }

    public static BoardSize defaultBoard() {
        return BOARD_6x7;
    }

    public static BoardSize largestBoard() {
        return BOARD_9x9;
    }

    public static BoardSize[] playableBoards() {
        return new BoardSize[]{ BOARD_6x7, BOARD_7x7, BOARD_8x8, BOARD_9x9 };
    }

    /**
     * Forward step: 6x7, 7x7, 8x8, 9x9, then back to 6x7, or to BOARD_ALL when screenShot is true;
     * BOARD_ALL and default both lead to 6x7.
     */
    public static BoardSize nextBoard(BoardSize boardSize, boolean screenShot) {
        switch (boardSize) {
            case BOARD_6x7:
                return BoardSize.BOARD_7x7;
            case BOARD_7x7:
                return BoardSize.BOARD_8x8;
            case BOARD_8x8:
                return BoardSize.BOARD_9x9;
            case BOARD_9x9:
                return screenShot ?
                    BoardSize.BOARD_ALL :
                    BoardSize.BOARD_6x7;
            case BOARD_ALL:
                return BoardSize.BOARD_6x7;
            default:
                return BoardSize.BOARD_6x7;
        }
    }

    /**
     * Mirror of nextBoard: 6x7 wraps to 9x9, or to BOARD_ALL with screenShot, and BOARD_ALL goes
     * to 9x9.
     */
    public static BoardSize previousBoard(BoardSize boardSize, boolean screenShot) {
        switch (boardSize) {
            case BOARD_6x7:
                return screenShot ?
                    BoardSize.BOARD_ALL :
                    BoardSize.BOARD_9x9;
            case BOARD_7x7:
                return BoardSize.BOARD_6x7;
            case BOARD_8x8:
                return BoardSize.BOARD_7x7;
            case BOARD_9x9:
                return BoardSize.BOARD_8x8;
            case BOARD_ALL:
                return BoardSize.BOARD_9x9;
            default:
                return BoardSize.BOARD_6x7;
        }
    }

    /**
     * BOARD_ALL holds ordinal 0, so BOARD_9x9's ordinal, 4, equals the count of playable sizes;
     * this holds only while BOARD_9x9 stays the last of them.
     */
    public static int boardTypeCount() {
        return BOARD_9x9.ordinal();
    }

    // ---------------------------------------------------------
    // instance methods
    // ---------------------------------------------------------

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getRequiredWins() {
        return requiredWins;
    }

    /**
     * Rows first, with spaces, so BOARD_6x7 gives "6 x 7".
     */
    public String getDisplayName() {
        return rows + " x " + columns;
    }

    /**
     * BOARD_6x7 gives 13 and BOARD_9x9 gives 18.
     */
    public int getSizeSum() {
        return columns + rows;
    }

    /**
     * The flag is passed on as nextBoard's screenShot argument, as it is for previousBoard below.
     */
    public BoardSize next(boolean checkOverflow) {
        return nextBoard(this, checkOverflow);
    }

    public BoardSize previous(boolean checkOverflow) {
        return previousBoard(this, checkOverflow);
    }

    /**
     * Rows, then columns: BOARD_6x7 gives "6x7".
     */
    public String getSizeKey() {
        BoardSize board = this;
        StringBuilder builder = new StringBuilder();
        builder.append(board.rows)
            .append('x')
            .append(board.columns);
        return builder.toString();
    }
}
