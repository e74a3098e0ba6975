/*
 * Scores boards and chooses search settings for a minimax opponent. chooseMove sends the current
 * difficulty to one of the inherited move choosers. updateDepthAndScores sets depth, scoreTriple
 * and scoreQuad from the difficulty plus a random draw. evaluateBoard adds up scoreLine over a
 * fixed list of four-cell windows. hasRandomMove and randomMove work as a pair: once the opponent
 * holds cell (5,3), the fixed reply (4,3) is available. Both chooseMove and updateDepthAndScores
 * read the GameSettings singleton on each call, so a difficulty change shows up on the next call.
 */
package app.ai;

import app.debug.AppLog;
import app.game.GameSettings;
import app.util.RandomSource;

public class Board5x3Layout extends MinimaxAi {

    /**
     * Passes the board, the constant 2 and a single coordinate pair, (5,3), which is the same cell
     * hasRandomMove checks.
     */
    public Board5x3Layout(GameBoard board) {
        super(board, 2, new int[][]{{5, 3}});
    }

    @Override
    public int[] chooseMove() {
        // MEDIUM goes to chooseHardMove and EXPERT to chooseMediumMove; the return after the
        // switch handles any difficulty not named here.
        switch (GameSettings.getInstance().getDifficulty()) {
            case EASY:
                return chooseEasyMove();
            case MEDIUM:
                return chooseHardMove();
            case EXPERT:
                return chooseMediumMove();
        }
        return chooseMediumMove();
    }

    @Override
    protected int evaluateBoard() {
        // Each scoreLine call takes four (row, column) pairs in order. The row loop gives 6 rows
        // times 4 column offsets, or 24 windows; for r = 2 the first call covers (2,0) through
        // (2,3). The column loop gives 7 columns times 3 row offsets, or 21 windows.
        int score = 0;
        // Rows
        for (int r = 0; r < 6; r++)
            score +=
                    scoreLine(r, 0, r, 1, r, 2, r, 3)
                            + scoreLine(r, 1, r, 2, r, 3, r, 4)
                            + scoreLine(r, 2, r, 3, r, 4, r, 5)
                            + scoreLine(r, 3, r, 4, r, 5, r, 6);
        // Columns
        for (int c = 0; c < 7; c++)
            score +=
                    scoreLine(0, c, 1, c, 2, c, 3, c)
                            + scoreLine(1, c, 2, c, 3, c, 4, c)
                            + scoreLine(2, c, 3, c, 4, c, 5, c);
        // Positive diagonals
        score += scoreLine(0, 0, 1, 1, 2, 2, 3, 3);
        // A positive diagonal adds 1 to both row and column at each step; with the call just
        // above, this block lists 12 windows, such as (0,3), (1,4), (2,5), (3,6).
        score += scoreLine(1, 1, 2, 2, 3, 3, 4, 4);
        score += scoreLine(2, 2, 3, 3, 4, 4, 5, 5);
        score += scoreLine(0, 3, 1, 4, 2, 5, 3, 6);
        score += scoreLine(0, 2, 1, 3, 2, 4, 3, 5);
        score += scoreLine(1, 3, 2, 4, 3, 5, 4, 6);
        score += scoreLine(0, 1, 1, 2, 2, 3, 3, 4);
        score += scoreLine(1, 2, 2, 3, 3, 4, 4, 5);
        score += scoreLine(2, 3, 3, 4, 4, 5, 5, 6);
        score += scoreLine(1, 0, 2, 1, 3, 2, 4, 3);
        score += scoreLine(2, 1, 3, 2, 4, 3, 5, 4);
        score += scoreLine(2, 0, 3, 1, 4, 2, 5, 3);
        // Neg Diagonals
        score += scoreLine(0, 6, 1, 5, 2, 4, 3, 3);
        score += scoreLine(1, 5, 2, 4, 3, 3, 4, 2);
        score += scoreLine(2, 4, 3, 3, 4, 2, 5, 1);
        score += scoreLine(0, 5, 1, 4, 2, 3, 3, 2);
        score += scoreLine(1, 4, 2, 3, 3, 2, 4, 1);
        score += scoreLine(2, 3, 3, 2, 4, 1, 5, 0);
        score += scoreLine(0, 4, 1, 3, 2, 2, 3, 1);
        score += scoreLine(1, 3, 2, 2, 3, 1, 4, 0);
        score += scoreLine(0, 3, 1, 2, 2, 1, 3, 0);
        score += scoreLine(1, 6, 2, 5, 3, 4, 4, 3);
        score += scoreLine(2, 5, 3, 4, 4, 3, 5, 2);
        score += scoreLine(2, 6, 3, 5, 4, 4, 5, 3);

        return score;
    }

    @Override
    boolean hasRandomMove() {
        Cell[][] board = this.logic.cells;
        // True only when row 5, column 3 holds opponentSeed.
        return board[5][3].seed == opponentSeed;
    }

    @Override
    int[] randomMove() {
        // Always returns (4,3), one row index below the checked cell in the same column, and never
        // reads the board.
        return new int[]{4, 3};
    }


    @Override
    protected void updateDepthAndScores() {
        // Chooses a preset of scoreTriple, scoreQuad and depth. For EASY, a draw of 0 gives 20, 50
        // and depth 1, and a draw of 2 gives 20, 100 and depth 2. If the difficulty matches no
        // case, the three fields keep their previous values.
        switch (GameSettings.getInstance().getDifficulty()) {
            case EASY:
                switch (RandomSource.nextInt(3)) {
                    case 0:
                        scoreTriple = 20;
                        scoreQuad = 50;
                        depth = 1;
                        break;
                    case 1:
                        scoreTriple = 20;
                        scoreQuad = 70;
                        depth = 1;
                        break;
                    case 2:
                        scoreTriple = 20;
                        scoreQuad = 100;
                        depth = 2;
                        break;
                    case 3:
                        scoreTriple = 20;
                        scoreQuad = 80;
                        depth = 2;
                        break;
                }
                break;

            case MEDIUM:
                switch (RandomSource.nextInt(1)) {
                    case 0:
                        scoreTriple = 20;
                        scoreQuad = 100;
                        depth = 1 + RandomSource.nextInt(1);
                        break;

                    case 1:
                        scoreTriple = 50;
                        scoreQuad = 100;
                        depth = 2;
                        break;
                }
                break;
            case EXPERT:
                switch (RandomSource.nextInt(1)) {
                    case 0:
                        scoreTriple = 20;
                        scoreQuad = 150;
                        depth = 2;
                        break;
                    case 1:
                        scoreTriple = 150;
                        scoreQuad = 300;
                        depth = 2;
                        break;
                }
                break;
        }
        // The guard means the message string is only built when debug logging is on.
        if (AppLog.enabled)
            AppLog.logDebugTagged(tag, "updateCurrentDepthAndEvaluateScore: depth=[" + depth + "], IN_LINE = [" + scoreTriple + ", " + scoreQuad);
    }
}
