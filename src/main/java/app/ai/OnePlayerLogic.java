/*
 * Runs a round between the user and the computer, with two background helpers. A user touch goes
 * through placeMove and userTurn, which store the target cell in lastMove and animate the drop;
 * onPlaced then records the move and either ends the round or calls runCompTurn. runCompTurn
 * clears lastMove to -1 and computes board.getBestMove on a single-thread executor. A Timer polls
 * until lastMove is filled, then drops the computer's tile on the main thread, and onPlaced for
 * player2 records it and hands the turn back. lastMove is therefore shared by the calling,
 * executor and timer threads, and setInputEnabled starts each round.
 */
package app.ai;

import app.ads.ConsentChecks;
import app.ads.DialogController;
import app.ads.ProgressManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;
import app.checker.CheckerState;
import app.constants.AdType;
import app.constants.AnalyticsEvent;
import app.debug.AppLog;
import app.game.GameSettings;
import app.platform.Logger;
import app.achievements.PlayerProfile;
import app.scene.GameScene;
import app.unlock.RateDialog;

import com.veldenix.shared.multiplayer.data.Seed;
import com.veldenix.shared.sam.CallbackResult;

import game.tiles.SeedTile;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OnePlayerLogic extends GameLogic {
   /**
    * Grows once per setInputEnabled call; onInterstitialCheck shows an interstitial only on rounds
    * divisible by the ad cycle.
    */
   private int roundCount = 0;
   private BaseAiStrategy strategy;
   /**
    * Placements in play order, each tagged with its seed; popUserMove and popCompMove take undo
    * targets from its tail.
    */
   private LinkedList<Cell> moveHistory;
   private boolean userWon;
   /**
    * The user's placements this round; undoUserMove lowers it and roundOver reports it to
    * recordRoundResult.
    */
   private int userMoveCount;
   private boolean firstTurnUser;
   /**
    * Gate for placeMove: touches are ignored while this is false.
    */
   private boolean isUserTurn;
   private Timer timer;
   private ExecutorService executor;
   /**
    * The latest polling task, kept so stopAi can cancel it.
    */
   private TimerTask pendingTask;
   private boolean active;

   public OnePlayerLogic(GameScene gameView) {
      super(gameView);
      this.moveHistory = new LinkedList<>();
      this.userWon = false;
      this.firstTurnUser = false;
      this.isUserTurn = false;
      this.active = true;
      // One worker thread, so AI searches queue up and never run two at once.
      this.executor = Executors.newFixedThreadPool(1);
      this.timer = new Timer();
      this.initFirstPlayer();
      this.initStrategy();
   }

   private void runCompTurn() {
      AppLog.logDebugTagged(this.tag, "OnePlayerLogic compTurn");

      // Locks every input source before the search starts, so the user cannot place a tile while
      // the computer is thinking; onCompTilePutCompleted releases them.
      CheckerState.INSTANCE.setInputLocked(true);
      BoardUtilsKt.setBoardLocked(true);
      BoardUtilsKt.setStartAreaLocked(true);
      this.view.setControlsTouchable(true, false);
      // -1 marks "no result yet". Without this reset the poller would see the previous move and
      // drop a tile at once.
      this.lastMove[0] = -1;
      this.lastMove[1] = -1;
      // refreshGrid replaces lastMove with a new array when the search finishes.
      this.executor.execute(() -> this.refreshGrid());
      this.showTurn(this.board.player2);
      // polls until the background computation has filled lastMove
      this.pendingTask = new TimerTask() {
         public void run() {
            if (AppLog.enabled) {
               AppLog.logDebugTagged(OnePlayerLogic.this.tag, "OnePlayerLogic, compTurn onTimePassed cell: " + OnePlayerLogic.this.lastMove[0] + ", " + OnePlayerLogic.this.lastMove[1]);
            }

            // Reads the field on every tick instead of caching the array, because refreshGrid
            // swaps in a new one.
            if (OnePlayerLogic.this.lastMove[0] != -1 && OnePlayerLogic.this.lastMove[1] != -1) {
               // The drop animation runs on the main thread, and cancel stops further ticks so the
               // tile drops only once.
               Logger.platform.runOnMain(() -> dropTile());
               this.cancel();
            } else {
               AppLog.logDebugTagged(OnePlayerLogic.this.tag, "OnePlayerLogic, compTurn still making move...");
            }

         }

         private void dropTile() {
            OnePlayerLogic.this.dropTileOnColumn();
         }
      };
      // First check after 300 ms, then every 200 ms until a move appears.
      this.timer.scheduleAtFixedRate(this.pendingTask, 300L, 200L);
   }

   /**
    * Builds {user wins, draws, computer wins} by mapping each side's seed to crossWins or
    * noughtWins. Example: player1 NOUGHT, crossWins 3, noughtWins 5 and drawCount 1 give {5, 1,
    * 3}.
    */
   private int[] getScores2() {
      int[] scores = new int[3];
      GameBoard board = this.board;
      scores[0] = board.player1 == Seed.CROSS ? board.crossWins : board.noughtWins;
      scores[1] = board.drawCount;
      scores[2] = board.player2 == Seed.CROSS ? board.crossWins : board.noughtWins;
      return scores;
   }

   /**
    * Removes and returns the newest entry with the given seed if it is last or second to last,
    * else returns null. Example: with history [user A, comp B], popUserMove removes A.
    */
   private Cell popLastMoveBy(Seed seed) {
      if (this.moveHistory.size() == 0) {
         return null;
      } else {
         if (this.moveHistory.getLast().seed == seed) {
            return this.moveHistory.removeLast();
         } else {
            // the move before the last one may belong to the requested player
            try {
               if (this.moveHistory.get(this.moveHistory.size() - 2).seed == seed) {
                  return this.moveHistory.remove(this.moveHistory.size() - 2);
               }
            } catch (IndexOutOfBoundsException e) {
            }

            // Reached when neither of the two newest entries has the seed. Also reached when the
            // history holds a single entry of the other seed: index size - 2 is then -1, so get
            // threw and the exception was swallowed.
            return null;
         }
      }
   }

   /**
    * Maps the configured board size to a layout strategy, with Board5x3Layout as the fallback. The
    * strategy is seeded with player1, the user's seed, not the computer's.
    */
   private void initStrategy() {
      switch(GameSettings.getInstance().getBoardSize()) {
      case BOARD_6x7:
         this.strategy = new Board5x3Layout(this.board);
         break;
      case BOARD_7x7:
         this.strategy = new Board6x3Layout(this.board);
         break;
      case BOARD_8x8:
         this.strategy = new Board7Layout(this.board);
         break;
      case BOARD_9x9:
         this.strategy = new Board8x4Layout(this.board);
         break;
      default:
         this.strategy = new Board5x3Layout(this.board);
      }

      Seed seed = this.board.player1;
      this.strategy.setSeed(seed);
   }

   /**
    * Runs on the executor thread and replaces the lastMove array as a whole rather than writing
    * its two entries.
    */
   private void refreshGrid() {
      this.lastMove = this.board.getBestMove();
   }

   private static void onAdClosed(Void result) {
   }

   private static void requestRateApp() {
      DialogController.INSTANCE.showCongrats(result -> onAdClosed(result));
   }

   private static void onRateDeclined(Void result) {
      ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME);
      GameSettings.getInstance().incrementDeclinedInGame();
   }

   private void showRateDialog() {
      new RateDialog().show(this.view.stage, result -> onRateDeclined(result));
   }

   /**
    * Callback from recordRoundResult that triggers at most one follow-up, in priority order. First
    * comes the congratulations prompt; next, after a user win that the settings accept for these
    * scores, a rate prompt; otherwise an interstitial on every Nth round, where N is
    * getFullScreenAdRoundCycle. Example: with N = 3, rounds 3, 6 and 9 qualify.
    */
   private void onInterstitialCheck(Void result) {
      if (PlayerProfile.getInstance().shouldShowCongrats()) {
         Logger.platform.runOnMain(() -> requestRateApp());
      } else if (this.userWon && GameSettings.getInstance().isShowRateMeDialogInGame(this.getScores2())) {
         // With the agreed flag set, the store rating opens directly instead of the in-app dialog.
         if (GameSettings.getInstance().isUserAgreedFlag()) {
            ServiceManager.getInstance().serviceApi.openStoreRating();
         } else {
            Logger.platform.runOnMain(() -> this.showRateDialog());
         }
      } else if (ConsentChecks.INSTANCE.hasPremiumAccess() && this.roundCount % GameSettings.getInstance().getFullScreenAdRoundCycle() == 0) {
         ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
      }

   }

   private void onCompTilePutCompleted() {
      AppLog.logDebugTagged(this.tag, "OnePlayerLogic onCompTilePutCompleted");

      SoundManager.getInstance().playOpponentMove();
      GameBoard board = this.board;
      int row = this.lastMove[0];
      int col = this.lastMove[1];
      // Writes player2 into the board cell and keeps that seed for the history entry.
      Seed seed = board.cells[row][col].seed = board.player2;
      ++board.moveCount;
      this.moveHistory.add(new Cell(row, col, seed));
      if (this.isRoundOver(this.board.player2)) {
         this.roundOver();
      } else {
         this.showTurn(this.board.player1);
         BoardUtilsKt.setBoardLocked(false);
         BoardUtilsKt.setStartAreaLocked(false);
         this.isUserTurn = true;
         this.view.setControlsTouchable(true, true);
      }

      // Reached in both branches, so checker input unlocks even after the round ends, while
      // roundOver keeps the board and start area locked.
      CheckerState.INSTANCE.setInputLocked(false);
   }

   private void onUserTilePutCompleted() {
      AppLog.logDebugTagged(this.tag, "OnePlayerLogic onUserTilePutCompleted");

      SoundManager.getInstance().playMyMove();
      ++this.userMoveCount;
      // Cleared before the round check, so placeMove ignores touches whether the round ends or the
      // computer moves next.
      this.isUserTurn = false;
      GameBoard board = this.board;
      int row = this.lastMove[0];
      int col = this.lastMove[1];
      Seed seed = board.cells[row][col].seed = board.player1;
      ++board.moveCount;
      this.moveHistory.add(new Cell(row, col, seed));
      if (this.isRoundOver(this.board.player1)) {
         this.roundOver();
      } else {
         this.runCompTurn();
      }

   }

   private void dropTileOnColumn() {
      BoardState.tileAnimator.moveAndPut(this.lastMove[1]);
   }

   private void showCompTile() {
      AppLog.logDebugTagged(this.tag, "OnePlayerLogic showCompTile");

      SeedTile tile = BoardState.poolTiles.obtain();
      tile.setSeedAt(this.lastMove[0], this.lastMove[1], this.board.player2);
      tile.showInStartArea(this.lastMove[1]);
      BoardState.tileAnimator.hide();
      tile.putToBoard();
   }

   private void showUserTile() {
      AppLog.logDebugTagged(this.tag, "OnePlayerLogic showUserTile");

      SeedTile tile = BoardState.poolTiles.obtain();
      tile.setSeedAt(this.lastMove[0], this.lastMove[1], this.board.player1);
      tile.showInStartArea(this.lastMove[1]);
      BoardState.tileAnimator.hide();
      tile.putToBoard();
   }

   /**
    * Locks input before storing the target, so a second touch cannot overwrite lastMove while the
    * tile animates. xLogicCell is stored as the row and yLogicCell as the column.
    */
   private void setCurrentCell(int xLogicCell, int yLogicCell) {
      BoardUtilsKt.setBoardLocked(true);
      BoardUtilsKt.setStartAreaLocked(true);
      this.view.setControlsTouchable(true, false);
      this.lastMove[0] = xLogicCell;
      this.lastMove[1] = yLogicCell;
   }

   /**
    * Picks the opening side from the first-step setting: the user starts when player1 holds CROSS
    * for X or XO, or NOUGHT for O. Only XO sets roundStarted, which determineNextRoundFirstTurn
    * reads to alternate openers.
    */
   protected void initFirstPlayer() {
      switch(GameSettings.getInstance().getFirstStep()) {
      case X:
         this.isAnimating = true;
         this.roundStarted = false;
         this.roundOver = false;
         if (this.board.player1 == Seed.CROSS) {
            this.isUserTurn = true;
            this.firstTurnUser = true;
         } else {
            this.isUserTurn = false;
            this.firstTurnUser = false;
         }
         break;
      case XO:
         this.roundStarted = true;
         this.isAnimating = false;
         this.roundOver = false;
         if (this.board.player1 == Seed.CROSS) {
            this.isUserTurn = true;
            this.firstTurnUser = true;
         } else {
            this.isUserTurn = false;
            this.firstTurnUser = false;
         }
         break;
      case O:
         this.roundOver = true;
         this.roundStarted = false;
         this.isAnimating = false;
         if (this.board.player1 == Seed.NOUGHT) {
            this.isUserTurn = true;
            this.firstTurnUser = true;
         } else {
            this.isUserTurn = false;
            this.firstTurnUser = false;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Without alternation both else branches amount to isUserTurn = firstTurnUser, so the opener
    * never changes. With alternation, a user opener in round 1 gives round 2 to the computer and
    * round 3 to the user.
    */
   protected void determineNextRoundFirstTurn() {
      if (this.roundStarted) {
         // alternating mode: first turn switches every round
         this.firstTurnUser ^= true;
         this.isUserTurn = this.firstTurnUser;
      } else if (this.firstTurnUser) {
         this.isUserTurn = this.firstTurnUser;
      } else {
         this.isUserTurn = false;
      }

      if (AppLog.enabled) {
         AppLog.logDebugTagged(this.tag, "GameLogic, determineNextRoundFirstTurn: isUserTurn = " + this.isUserTurn);
      }

   }

   /**
    * Neither the shut-down executor nor the cancelled timer can be reused; setInputEnabled makes
    * new ones after calling this.
    */
   public void stopAi() {
      this.executor.shutdownNow();
      this.timer.cancel();
      // Null until the first computer turn or requestMove schedules a task.
      if (this.pendingTask != null) {
         this.pendingTask.cancel();
      }

   }

   /**
    * Asks the strategy for a move asynchronously and reports it to result as a Cell through
    * AwaitMoveTask and DeliverResultTask; the -1 reset makes the poller wait for the new value.
    */
   public void requestMove(CallbackResult<Cell> result) {
      this.lastMove[0] = -1;
      this.lastMove[1] = -1;
      // The single-thread executor queues this behind any search still running from runCompTurn.
      this.executor.execute(new Runnable() {
         @Override
         public void run() {
            OnePlayerLogic.this.lastMove = OnePlayerLogic.this.strategy.chooseMove();
         }
      });
      this.pendingTask = new AwaitMoveTask(this, result);
      // First poll after 50 ms, then every 100 ms.
      this.timer.scheduleAtFixedRate(this.pendingTask, 50L, 100L);
   }

   /**
    * Returns false without scanning for lines while board.isNearlyFull() is false. The win test
    * comes before the full-board test, so a last move that both fills the board and completes a
    * line counts as a win. Only a player1 win sets userWon.
    */
   protected synchronized boolean isRoundOver(Seed seed) {
      if (!this.board.isNearlyFull()) {
         return false;
      } else if (this.board.findLine(seed, true)) {
         AppLog.logDebugTagged(this.tag, "OnePlayerLogic, isRoundOver: seed = " + seed + " won !");

         if (seed == this.board.player1) {
            this.userWon = true;
         }

         this.board.isGameOver = true;
         return true;
      } else if (this.board.isBoardFull()) {
         AppLog.logDebugTagged(this.tag, "OnePlayerLogic, isRoundOver: isTie = true");

         // isDraw is set for a tie, and roundOver reads it to count a draw.
         this.board.isDraw = true;
         this.board.isGameOver = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Needs at least two placements on the board and a round not yet over.
    */
   public boolean canUseHint() {
      return this.board.moveCount >= 2 && !this.board.isGameOver;
   }

   public Cell popCompMove() {
      return this.popLastMoveBy(this.board.player2);
   }

   public Cell popUserMove() {
      return this.popLastMoveBy(this.board.player1);
   }

   /**
    * Tiles are keyed by row and column joined as text, e.g. row 3, column 4 gives "34". When no
    * tile matches, the board and counters are left unchanged. moveHistory is not updated here, so
    * callers pop the cell first with popUserMove.
    */
   public void undoUserMove(Cell cell) {
      SeedTile seedTile = BoardState.tilesByName.get("" + cell.getRow() + cell.getColumn());
      if (seedTile != null) {
         this.board.cells[cell.getRow()][cell.getColumn()].seed = Seed.EMPTY;
         seedTile.hide();
         --this.board.moveCount;
         --this.userMoveCount;
      }
   }

   /**
    * Same as undoUserMove except that userMoveCount is left unchanged.
    */
   public void undoMove(Cell cell) {
      SeedTile seedTile = BoardState.tilesByName.get("" + cell.getRow() + cell.getColumn());
      if (seedTile != null) {
         this.board.cells[cell.getRow()][cell.getColumn()].seed = Seed.EMPTY;
         seedTile.hide();
         --this.board.moveCount;
      }

   }

   /**
    * Locks input, then credits either the draw counter or the winner's seed counter; a round that
    * is neither a draw nor a user win is counted as a computer win.
    */
   protected void roundOver() {
      AppLog.logDebugTagged(this.tag, "OnePlayerLogic, roundOver");

      BoardUtilsKt.setBoardLocked(true);
      BoardUtilsKt.setStartAreaLocked(true);
      this.view.setControlsTouchable(true, false);
      if (this.board.isDraw) {
         ++this.board.drawCount;
         SoundManager.getInstance().playLose();
         CheckerState.INSTANCE.showTieAnimation();
      } else {
         this.markWinningCombination();
         if (this.userWon) {
            GameBoard board = this.board;
            if (board.player1 == Seed.CROSS) {
               ++board.crossWins;
            } else {
               ++board.noughtWins;
            }

            SoundManager.getInstance().playGameWin();
            CheckerState.INSTANCE.showWinAnimation();
            GameSettings.getInstance().setLastRoundWon(true);
         } else {
            GameBoard board = this.board;
            if (board.player2 == Seed.CROSS) {
               ++board.crossWins;
            } else {
               ++board.noughtWins;
            }

            SoundManager.getInstance().playLose();
            CheckerState.INSTANCE.showLoseAnimation();
            GameSettings.getInstance().setLastRoundWon(false);
         }
      }

      this.refreshScoreLabels();
      ProgressManager progressManager = ProgressManager.getInstance();
      // 1 = user won, 0 = tie, 2 = computer won
      int roundResult = this.userWon ? 1 : this.board.isDraw ? 0 : 2;
      // Counters are already updated, so onInterstitialCheck, run as this callback, sees the new
      // totals through getScores2.
      progressManager.recordRoundResult(roundResult, this.userMoveCount, result -> this.onInterstitialCheck(result));
      // Reads the flag saved just above, so only a user win turns on the rotating effect.
      if (GameSettings.getInstance().isLastRoundWon()) {
         this.view.toggleRotatingEffect(true);
      }

      // With auto-start on, controls are disabled and the next round begins without a tap.
      if (GameSettings.getInstance().isAutoStartRound()) {
         this.view.setControlsTouchable(false, false);
         this.autoStartNewRound();
      }

   }

   @Override
   public void onPutToColumn(int columnId, Seed player) {
      // -1 means the column has no free row; the call then does nothing.
      int res = this.board.findDropRow(columnId);
      if (res != -1) {
         this.setCurrentCell(res, columnId);
         if (player == this.board.player1) {
            this.showUserTile();
         } else {
            this.showCompTile();
         }

      }
   }

   protected void userTurn(int xLogicCell, int yLogicCell) {
      if (AppLog.enabled) {
         AppLog.logDebugTagged(this.tag, "OnePlayerLogic userTurn [" + xLogicCell + "][" + yLogicCell + "]");
      }

      this.setCurrentCell(xLogicCell, yLogicCell);
      // Animates the drop in the chosen column; xLogicCell is the row that findDropRow returned.
      BoardState.tileAnimator.moveAndPut(yLogicCell);
   }

   @Override
   public void onPlaced(int columnId, int row, Seed player) {
      // Routes by seed: any seed other than player1 is handled as the computer's.
      if (player == this.board.player1) {
         this.onUserTilePutCompleted();
      } else {
         this.onCompTilePutCompleted();
      }

   }

   @Override
   public void onMoveFinished(int columnId, Seed player) {
   }

   /**
    * Starts a new round on every call: the board, counters and history are cleared and roundCount
    * grows. Passing false also stops pending AI work and picks the next opener, while true keeps
    * the current isUserTurn.
    */
   @Override
   public void setInputEnabled(boolean enabled) {
      ProgressManager.getInstance().cancelPending();
      if (!enabled) {
         this.stopAi();
         // The old executor and timer were stopped by stopAi, so fresh ones are required before
         // any further AI work.
         this.executor = Executors.newFixedThreadPool(1);
         this.timer = new Timer();
         this.determineNextRoundFirstTurn();
      }

      this.board.reset();
      this.userWon = false;
      this.userMoveCount = 0;
      ++this.roundCount;
      this.moveHistory.clear();
      // If the computer opens, its turn starts at once.
      if (!this.isUserTurn) {
         CheckerState.INSTANCE.resetAnimation();
         this.runCompTurn();
      } else {
         this.showTurn(this.board.player1);
         CheckerState.INSTANCE.showUserTurn();
         this.view.setControlsTouchable(true, true);
         BoardUtilsKt.setBoardLocked(false);
         BoardUtilsKt.setStartAreaLocked(false);
      }

   }

   @Override
   public void placeMove(int columnId) {
      // Touches outside the user's turn are ignored.
      if (this.isUserTurn) {
         BoardUtilsKt.setBoardLocked(true);
         this.view.clearHintTile();
         if (AppLog.enabled) {
            AppLog.logDebugTagged(this.tag, "OnePlayerLogic onBoardTouch colTouched = " + columnId);
         }

         // In one-touch mode, a touch on a column other than the animator's current one places
         // nothing and only unlocks the board.
         if (GameSettings.getInstance().isOneTouchPutChecker() && BoardState.tileAnimator.getCurrColumn() != columnId) {
            BoardUtilsKt.setBoardLocked(false);
         } else {
            if (AppLog.enabled) {
               AppLog.logDebugTagged(this.tag, "OnePlayerLogic onBoardTouch isColumnHasEmptyCell = " + this.board.isColumnFree(columnId));
            }

            if (this.board.isColumnFree(columnId)) {
               int row = this.board.findDropRow(columnId);
               if (row != -1) {
                  this.userTurn(row, columnId);
               }
            } else {
               // Full column: unlock so the user can pick another.
               BoardUtilsKt.setBoardLocked(false);
            }

         }
      }
   }

   @Override
   protected void startNewRound() {
      this.view.onSelectNewGame();
      this.view.setControlsTouchable(true, true);
   }

   /**
    * Only credits the computer's seed counter; no sound, animation or lock change happens here.
    */
   @Override
   public void onRoundEnd() {
      GameBoard board = this.board;
      if (board.player2 == Seed.CROSS) {
         ++board.crossWins;
      } else {
         ++board.noughtWins;
      }
   }
}
