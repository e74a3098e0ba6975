/*
 * Common base for computer players on a grid where checkers stack upward from the bottom row,
 * which has the highest row index. Subclasses implement chooseMove and can combine these helpers:
 * candidate cells, a preset opening from firstMoves, a random bottom-row cell, a random pick, and
 * a trial-placement test that finds a line-completing cell. Every helper reads the shared
 * GameBoard. Only the trial test writes to it, and it puts back every cell it touches.
 */
package app.ai;

import com.veldenix.shared.multiplayer.data.Seed;

import app.util.RandomSource;

import app.debug.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAiStrategy {
   public GameBoard logic;
   /**
    * Stays null until setSeed is called, as does mySeed.
    */
   protected Seed opponentSeed;
   protected final int[][] firstMoves;
   protected String tag = "AI";
   protected Seed mySeed;

   public BaseAiStrategy(GameBoard board, int[][] preservedMoves) {
      this.logic = board;
      this.firstMoves = preservedMoves;
   }

   public abstract int[] chooseMove();

   // cells a checker can currently land on: empty bottom cells and empty cells above a filled one
   protected List<int[]> getCandidateMoves() {
      List<int[]> moves = new ArrayList<>();
      // Once a line exists the round is decided, so no candidates are offered.
      if (this.logic.hasWinLine()) {
         return moves;
      } else {
         for(int col = 0; col < GameBoard.cols; ++col) {
            if (this.logic.cells[GameBoard.rows - 1][col].seed == Seed.EMPTY) {
               moves.add(new int[]{GameBoard.rows - 1, col});
            }
         }

         // Example: on a 6-row board with column 2 filled in rows 5 and 4, {3, 2} is added here.
         for(int row = GameBoard.rows - 2; row >= 0; --row) {
            for(int col = 0; col < GameBoard.cols; ++col) {
               if (this.logic.cells[row][col].seed == Seed.EMPTY && this.logic.cells[row + 1][col].seed != Seed.EMPTY) {
                  moves.add(new int[]{row, col});
               }
            }
         }

         return moves;
      }
   }

   /**
    * Tries up to firstMoves.length random preset cells and returns a copy of the first empty one,
    * so callers cannot alter the preset table. If none is found it falls back to a random
    * candidate.
    */
   protected int[] makePreservedFirstMove() {
      AppLog.logDebugTagged(this.tag, "makePreservedFirstMove firstMove.length = " + this.firstMoves.length);

      int attempt = 0;

      while(attempt++ < this.firstMoves.length) {
         int index = RandomSource.nextInt(this.firstMoves.length - 1);
         AppLog.logDebugTagged(this.tag, "makePreservedFirstMove firstMoveInd = " + index);

         int[] move = this.firstMoves[index];
         if (this.logic.cells[move[0]][move[1]].seed == Seed.EMPTY) {
            AppLog.logDebugTagged(this.tag, "makePreservedFirstMove");

            return new int[]{move[0], move[1]};
         }
      }

      return this.pickRandomMove(this.getCandidateMoves());
   }

   /**
    * Same search as makePreservedFirstMove, under a different log label.
    */
   protected int[] makePreservedOnFreeRandomMove() {
      AppLog.logDebugTagged(this.tag, "makePreservedOnFreeRandomMove firstMove.length = " + this.firstMoves.length);

      int attempt = 0;

      while(attempt++ < this.firstMoves.length) {
         int index = RandomSource.nextInt(this.firstMoves.length - 1);
         AppLog.logDebugTagged(this.tag, "makePreservedOnFreeRandomMove firstMoveInd = " + index);

         int[] move = this.firstMoves[index];
         if (this.logic.cells[move[0]][move[1]].seed == Seed.EMPTY) {
            AppLog.logDebugTagged(this.tag, "makePreservedOnFreeRandomMove");

            return new int[]{move[0], move[1]};
         }
      }

      return this.pickRandomMove(this.getCandidateMoves());
   }

   protected int[] makeRandomFirstMove() {
      int attempt = 0;
      int col = RandomSource.nextInt(GameBoard.cols - 1);

      // Capped at 50 re-rolls while looking for a column with an empty bottom cell, so a full
      // bottom row cannot loop forever.
      while(attempt++ < 50 && this.logic.cells[GameBoard.rows - 1][col].seed != Seed.EMPTY) {
         col = RandomSource.nextInt(GameBoard.cols - 1);
      }

      AppLog.logDebugTagged(this.tag, "makeRandomFirstMove");

      return new int[]{GameBoard.rows - 1, col};
   }

   public void setSeed(Seed seed) {
      this.mySeed = seed;
      Seed cross = Seed.CROSS;
      // CROSS gives NOUGHT; any other seed, NOUGHT included, gives CROSS.
      this.opponentSeed = seed == cross ? Seed.NOUGHT : cross;
   }

   protected int[] pickRandomMove(List<int[]> candidates) {
      AppLog.logDebugTagged(this.tag, "simpleRandomMove");

      return candidates.get(RandomSource.nextInt(candidates.size() - 1));
   }

   // tries each candidate with the given seed; returns the first one that completes a line, else {-1, -1}
   protected int[] findWinningOrBlockingMove(List<int[]> candidates, Seed seed) {
      for (int[] move : candidates) {
         Cell[][] cells = this.logic.cells;
         Cell cell = cells[move[0]][move[1]];
         // Temporary placement on the live board. Both exits below put EMPTY back, which assumes
         // every candidate is an empty cell.
         cell.seed = seed;
         if (WinChecker.isWinningMove(cells, cell)) {
            this.logic.cells[move[0]][move[1]].seed = Seed.EMPTY;
            AppLog.logDebugTagged(this.tag, "tryWinOrPreventOpponentWin isWinLine = true, res = " + move[0] + ", " + move[1]);
            return move;
         }

         this.logic.cells[move[0]][move[1]].seed = Seed.EMPTY;
      }

      return new int[]{-1, -1};
   }
}
