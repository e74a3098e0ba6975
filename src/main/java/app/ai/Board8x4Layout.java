/*
 * Supplies board evaluation and per-difficulty tuning for a minimax opponent on a grid whose
 * windows reach index 8. chooseMove turns the GameSettings difficulty into a call to an inherited
 * chooser. updateDepthAndScores randomly chooses the depth, scoreTriple and scoreQuad values.
 * evaluateBoard adds scoreLine over rows, columns and both diagonal directions. The row and column
 * loops get their bounds from GameBoard.rows and GameBoard.cols, while the diagonal windows are
 * written out as literals. hasRandomMove watches cell (8,4), and randomMove replies at (7,4).
 */
package app.ai;

import app.debug.AppLog;
import app.game.GameSettings;
import app.util.RandomSource;

public class Board8x4Layout extends MinimaxAi {

  public Board8x4Layout(GameBoard board) {
    // Passes a single coordinate pair, (8,4), the cell hasRandomMove reads; the trailing comma
    // adds no second element.
    super(board, 2, new int[][] {{8, 4},});
  }

  @Override
  public int[] chooseMove() {
    // EASY maps to chooseEasyMove, MEDIUM to chooseHardMove and EXPERT to chooseMediumMove; a
    // value not listed here gets chooseMediumMove from the return below.
    switch (GameSettings.getInstance().getDifficulty()) {
      case EASY:
        return this.chooseEasyMove();
      case MEDIUM:
        return this.chooseHardMove();
      case EXPERT:
        return this.chooseMediumMove();
    }
    return this.chooseMediumMove();
  }

  @Override
  protected int evaluateBoard() {
    // Every row contributes six windows with column indices 0 to 8, so there are GameBoard.rows
    // times 6 row windows; with r = 0, the last one covers (0,5) to (0,8). Every column
    // contributes six windows with row indices 0 to 8, giving GameBoard.cols times 6 column
    // windows.
    int score = 0;
    // Rows
    for (int r = 0; r < GameBoard.rows; r++) {
      score +=
          scoreLine(r, 0, r, 1, r, 2, r, 3)
              + scoreLine(r, 1, r, 2, r, 3, r, 4)
              + scoreLine(r, 2, r, 3, r, 4, r, 5)
              + scoreLine(r, 3, r, 4, r, 5, r, 6)
              + scoreLine(r, 4, r, 5, r, 6, r, 7)
              + scoreLine(r, 5, r, 6, r, 7, r, 8);
    }
    // Columns
    for (int c = 0; c < GameBoard.cols; c++) {
      score +=
          scoreLine(0, c, 1, c, 2, c, 3, c)
              + scoreLine(1, c, 2, c, 3, c, 4, c)
              + scoreLine(2, c, 3, c, 4, c, 5, c)
              + scoreLine(3, c, 4, c, 5, c, 6, c)
              + scoreLine(4, c, 5, c, 6, c, 7, c)
              + scoreLine(5, c, 6, c, 7, c, 8, c);
    }
    // Positive diagonals
    score += scoreLine(0, 0, 1, 1, 2, 2, 3, 3);
    // This call and the one above it start a list of 36 positive diagonals, each adding 1 to row
    // and column; the last one runs (5,0), (6,1), (7,2), (8,3).
    score += scoreLine(1, 1, 2, 2, 3, 3, 4, 4);
    score += scoreLine(2, 2, 3, 3, 4, 4, 5, 5);
    score += scoreLine(3, 3, 4, 4, 5, 5, 6, 6);
    score += scoreLine(4, 4, 5, 5, 6, 6, 7, 7);
    score += scoreLine(5, 5, 6, 6, 7, 7, 8, 8);
    score += scoreLine(0, 1, 1, 2, 2, 3, 3, 4);
    score += scoreLine(1, 2, 2, 3, 3, 4, 4, 5);
    score += scoreLine(2, 3, 3, 4, 4, 5, 5, 6);
    score += scoreLine(3, 4, 4, 5, 5, 6, 6, 7);
    score += scoreLine(4, 5, 5, 6, 6, 7, 7, 8);
    score += scoreLine(0, 2, 1, 3, 2, 4, 3, 5);
    score += scoreLine(1, 3, 2, 4, 3, 5, 4, 6);
    score += scoreLine(2, 4, 3, 5, 4, 6, 5, 7);
    score += scoreLine(3, 5, 4, 6, 5, 7, 6, 8);
    score += scoreLine(0, 3, 1, 4, 2, 5, 3, 6);
    score += scoreLine(1, 4, 2, 5, 3, 6, 4, 7);
    score += scoreLine(2, 5, 3, 6, 4, 7, 5, 8);
    score += scoreLine(0, 4, 1, 5, 2, 6, 3, 7);
    score += scoreLine(1, 5, 2, 6, 3, 7, 4, 8);
    score += scoreLine(0, 5, 1, 6, 2, 7, 3, 8);
    score += scoreLine(1, 0, 2, 1, 3, 2, 4, 3);
    score += scoreLine(2, 1, 3, 2, 4, 3, 5, 4);
    score += scoreLine(3, 2, 4, 3, 5, 4, 6, 5);
    score += scoreLine(4, 3, 5, 4, 6, 5, 7, 6);
    score += scoreLine(5, 4, 6, 5, 7, 6, 8, 7);
    score += scoreLine(2, 0, 3, 1, 4, 2, 5, 3);
    score += scoreLine(3, 1, 4, 2, 5, 3, 6, 4);
    score += scoreLine(4, 2, 5, 3, 6, 4, 7, 5);
    score += scoreLine(5, 3, 6, 4, 7, 5, 8, 6);
    score += scoreLine(3, 0, 4, 1, 5, 2, 6, 3);
    score += scoreLine(4, 1, 5, 2, 6, 3, 7, 4);
    score += scoreLine(5, 2, 6, 3, 7, 4, 8, 5);
    score += scoreLine(4, 0, 5, 1, 6, 2, 7, 3);
    score += scoreLine(5, 1, 6, 2, 7, 3, 8, 4);
    score += scoreLine(5, 0, 6, 1, 7, 2, 8, 3);
    // Neg Diagonals
    score += scoreLine(0, 8, 1, 7, 2, 6, 3, 5);
    // This call and the one above it start a list of 36 negative diagonals, each step adding 1 to
    // the row and subtracting 1 from the column; the first runs (0,8), (1,7), (2,6), (3,5).
    score += scoreLine(1, 7, 2, 6, 3, 5, 4, 4);
    score += scoreLine(2, 6, 3, 5, 4, 4, 5, 3);
    score += scoreLine(3, 5, 4, 4, 5, 3, 6, 2);
    score += scoreLine(4, 4, 5, 3, 6, 2, 7, 1);
    score += scoreLine(5, 3, 6, 2, 7, 1, 8, 0);
    score += scoreLine(0, 7, 1, 6, 2, 5, 3, 4);
    score += scoreLine(1, 6, 2, 5, 3, 4, 4, 3);
    score += scoreLine(2, 5, 3, 4, 4, 3, 5, 2);
    score += scoreLine(3, 4, 4, 3, 5, 2, 6, 1);
    score += scoreLine(4, 3, 5, 2, 6, 1, 7, 0);
    score += scoreLine(0, 6, 1, 5, 2, 4, 3, 3);
    score += scoreLine(1, 5, 2, 4, 3, 3, 4, 2);
    score += scoreLine(2, 4, 3, 3, 4, 2, 5, 1);
    score += scoreLine(3, 3, 4, 2, 5, 1, 6, 0);
    score += scoreLine(0, 5, 1, 4, 2, 3, 3, 2);
    score += scoreLine(1, 4, 2, 3, 3, 2, 4, 1);
    score += scoreLine(2, 3, 3, 2, 4, 1, 5, 0);
    score += scoreLine(0, 4, 1, 3, 2, 2, 3, 1);
    score += scoreLine(1, 3, 2, 2, 3, 1, 4, 0);
    score += scoreLine(0, 3, 1, 2, 2, 1, 3, 0);
    score += scoreLine(1, 8, 2, 7, 3, 6, 4, 5);
    score += scoreLine(2, 7, 3, 6, 4, 5, 5, 4);
    score += scoreLine(3, 6, 4, 5, 5, 4, 6, 3);
    score += scoreLine(4, 5, 5, 4, 6, 3, 7, 2);
    score += scoreLine(5, 4, 6, 3, 7, 2, 8, 1);
    score += scoreLine(2, 8, 3, 7, 4, 6, 5, 5);
    score += scoreLine(3, 7, 4, 6, 5, 5, 6, 4);
    score += scoreLine(4, 6, 5, 5, 6, 4, 7, 3);
    score += scoreLine(5, 5, 6, 4, 7, 3, 8, 2);
    score += scoreLine(3, 8, 4, 7, 5, 6, 6, 5);
    score += scoreLine(4, 7, 5, 6, 6, 5, 7, 4);
    score += scoreLine(5, 6, 6, 5, 7, 4, 8, 3);
    score += scoreLine(4, 8, 5, 7, 6, 6, 7, 5);
    score += scoreLine(5, 7, 6, 6, 7, 5, 8, 4);
    score += scoreLine(5, 8, 6, 7, 7, 6, 8, 5);

    return score;
  }

  @Override
  boolean hasRandomMove() {
    Cell[][] board = this.logic.cells;
    // True only when row 8, column 4 holds opponentSeed.
    return board[8][4].seed == opponentSeed;
  }

  @Override
  int[] randomMove() {
    // Returns the fixed cell (7,4), one row index below the checked cell in column 4, without
    // consulting the board.
    return new int[] {7, 4};
  }


  @Override
  protected void updateDepthAndScores() {
    // Presets are picked by a random index within each difficulty. For example, EASY index 0 sets
    // scoreTriple 20, scoreQuad 50 and depth 1, and EXPERT index 1 sets 150, 300 and depth 2. If
    // the difficulty matches none of the cases, the previous values stay in place.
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
    // The concatenated message is built only while AppLog.enabled is true.
    if (AppLog.enabled)
      AppLog.logDebugTagged(tag,
          "updateCurrentDepthAndEvaluateScore: depth=[" + depth + "], IN_LINE = [" + scoreTriple
              + ", " + scoreQuad);
  }
}
