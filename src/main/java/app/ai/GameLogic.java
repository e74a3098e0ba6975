/*
 * Runs a round of a column-drop game between player1 and player2 on a shared board. A touched
 * column is checked, and the landing cell is recorded while the board is locked. A tile is then
 * dropped, and once it lands the seed is written to the board and the round either ends or passes
 * to the other side. isUserTurn says whose move it is, with player1 taking the user's turns, while
 * startsAsUser carries who opens each round. endRound settles scores, rating prompts and
 * interstitials, and setInputEnabled then resets the board and picks the next opener from the
 * first-step setting read in setupTurnOrder.
 */
package app.ai;

import app.ads.ConsentChecks;
import app.ads.ServiceManager;
import app.ads.SoundManager;
import app.checker.CheckerState;
import app.constants.AdType;
import app.constants.AnalyticsEvent;
import app.debug.AppLog;
import app.game.GameSettings;
import app.scene.GameScene;
import app.unlock.RateDialog;
import com.badlogic.gdx.Application;
import com.veldenix.shared.multiplayer.data.Seed;
import app.platform.Logger;
import game.tiles.SeedTile;

public class GameLogic extends GameController {
    /**
     * Incremented once per setInputEnabled call, so it counts rounds begun; endRound uses it to
     * pace interstitials.
     */
    private int roundCount = 0;
    /**
     * Set by isRoundOver when player1's seed completes a line and cleared in setInputEnabled;
     * endRound reads it to decide which seed gets the win.
     */
    private boolean lastRoundWon = false;
    /**
     * Which side opens the current round; determineNextRoundFirstTurn flips or keeps it between
     * rounds.
     */
    private boolean startsAsUser = false;
    /**
     * True while player1 is to move; it picks the seed for the placed tile, for the board cell and
     * for the turn indicator.
     */
    private boolean isUserTurn = false;
    private boolean firstRound = true;

    public GameLogic(GameScene gameScene) {
        super(gameScene);
        setupTurnOrder();
    }

    /**
     * Needs lastMove filled by setPendingCell first: a pooled tile gets the mover's seed at that
     * cell and appears over its column, then the drop animator is hidden and the tile is put to
     * the board.
     */
    private void showUserTile() {
        AppLog.logDebugTagged(tag, "GameLogic showUserTile");
        SeedTile putTile = BoardState.poolTiles.obtain();
        putTile.setSeedAt(lastMove[0], lastMove[1], isUserTurn ? board.player1 : board.player2);
        putTile.showInStartArea(lastMove[1]);
        BoardState.tileAnimator.hide();
        putTile.putToBoard();
    }

    /**
     * Locks board and start area so a second touch cannot start another move while the tile
     * travels; onTilePlaced unlocks them only when the round continues.
     */
    private void setPendingCell(int row, int col) {
        BoardUtilsKt.setBoardLocked(true);
        BoardUtilsKt.setStartAreaLocked(true);
        lastMove[0] = row;
        lastMove[1] = col;
    }


    /**
     * Callback for the rate dialog, passed as a method reference; it logs the decline event and
     * raises the settings' in-game decline counter.
     */
    private static void onRateAppDismissed(Void ignored) {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME);
        GameSettings.getInstance().incrementDeclinedInGame();
    }

    private void requestRating()
    {
        RateDialog dialog = new RateDialog();
        dialog.show(view.screen, GameLogic::onRateAppDismissed);
    }

    /**
     * Finishes a move: writes the mover's seed into lastMove's cell and counts the move before
     * testing the round end for that same seed, so the test already sees the new seed.
     */
    private void onTilePlaced() {
        AppLog.logDebugTagged(tag,"GameLogic onUserTilePutCompleted");
        SoundManager.getInstance().playMyMove();

        if (firstRound) {
            firstRound = false;
        }

        board.cells[lastMove[0]][lastMove[1]].seed = isUserTurn ? board.player1 : board.player2;
        board.moveCount++;

        if (isRoundOver(isUserTurn ? board.player1 : board.player2)) {
            endRound();

        } else {
            BoardUtilsKt.setBoardLocked(false);
            BoardUtilsKt.setStartAreaLocked(false);

            // The turn flips only when the round continues. showTurn then gets the seed of the
            // side that moves next.
            isUserTurn = !isUserTurn;
            showTurn(isUserTurn ? board.player1 : board.player2);
        }
    }

    /**
     * Locks input, then credits the round: with lastRoundWon set, player1's seed gets the win,
     * otherwise player2's. Example: player2 is CROSS and player1 did not win, so crossWins rises
     * by one.
     */
    protected void endRound() {
        AppLog.logDebugTagged(tag,"GameLogic, roundOver");

        BoardUtilsKt.setBoardLocked(true);
        BoardUtilsKt.setStartAreaLocked(true);

        // isRoundOver sets isDraw only when the board fills with no line, so this branch records
        // a draw.
        if (board.isDraw) {
            board.drawCount++;
            SoundManager.getInstance().playLose();
            CheckerState.INSTANCE.showDraw();
        } else {
            markWinningCombination();

            if (lastRoundWon) {
                if (board.player1 == Seed.CROSS) board.crossWins++;
                else board.noughtWins++;

                SoundManager.getInstance().playGameWin();
                CheckerState.INSTANCE.showWinner(true);
                GameSettings.getInstance().setLastRoundWon(true);

            } else {
                if (board.player2 == Seed.CROSS) board.crossWins++;
                else board.noughtWins++;

                SoundManager.getInstance().playGameWin();
                CheckerState.INSTANCE.showWinner(false);
            }
        }

        refreshScoreLabels();

        // The settings decide from the total of rounds played, meaning wins of both seeds plus
        // draws, whether to prompt for a rating; the interstitial branch is tried only when no
        // prompt is due.
        boolean canShowRateMeDialog = GameSettings.getInstance().isShowRateMeDialogInMultiplayerGame(
            board.crossWins + board.noughtWins + board.drawCount);

        if (canShowRateMeDialog) {
            if (GameSettings.getInstance().isUserAgreedFlag()) {
                ServiceManager.getInstance().serviceApi.openRateApp();
            } else {
                // Without the agreed flag the in-app dialog is used instead, deferred through
                // Logger.INSTANCE.post rather than opened inline.
                Logger.INSTANCE.post(() -> requestRating());
            }
        } else if (ConsentChecks.INSTANCE.hasPremiumAccess()) {
            // Interstitial every N-th round, with N from getFullScreenAdRoundCycle(). With N = 6 it shows
            // on rounds 6, 12, 18. N must be nonzero or % throws ArithmeticException.
            int nextRoundCount = roundCount % GameSettings.getInstance().getFullScreenAdRoundCycle();
            if (nextRoundCount == 0) {
                ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
            }
        }

        // Reads the stored flag, which this method sets only when player1 wins.
        if (GameSettings.getInstance().isLastRoundWon()) {
            view.toggleRotatingEffect(true);
        }

        if (GameSettings.getInstance().isAutoStartRound()) {
            view.setInputEnabled(false);
            autoStartNewRound();
        }
    }

    /**
     * Called by placeMove once a free row is known: records and locks the target cell, then starts
     * the animator's drop in that column.
     */
    protected void handleUserTurn(int row, int col) {
        if (AppLog.enabled) AppLog.logDebugTagged(tag,"OnePlayerLogic userTurn [" + row + "][" + col + "]");
        setPendingCell(row, col);

        // trigger animation top-down
        BoardState.tileAnimator.moveAndPut(col);
    }

    /**
     * Places into the lowest free row of searchCol without the drop animation; a full column,
     * where findDropRow gives -1, is ignored and nothing gets locked.
     */
    @Override
    public void onPutToColumn(int searchCol, Seed seed) {
        int row = board.findDropRow(searchCol);
        if (row != -1) {
            setPendingCell(row, searchCol);
            showUserTile();
        }
    }

    /**
     * A landed tile finishes the move through onTilePlaced, which works from lastMove.
     */
    @Override
    public void onPlaced(int row, int col, Seed seed) {
        onTilePlaced();
    }

    @Override
    public void onMoveFinished(int col, Seed seed) {
    }

    /**
     * Starts the next round. Disabling input first chooses the opener through
     * determineNextRoundFirstTurn, while enable true keeps the current turn. Then the board is
     * reset, roundCount rises and the opener's seed is shown, with showFirstMove(true) when
     * player2 opens.
     */
    @Override
    public void setInputEnabled(boolean enable) {
        if (!enable) {
            determineNextRoundFirstTurn();
        }

        board.reset();

        lastRoundWon = false;
        roundCount++;

        if (!isUserTurn) {
            showTurn(board.player2);
            CheckerState.INSTANCE.showFirstMove(true);
        } else {
            showTurn(board.player1);
            CheckerState.INSTANCE.showFirstMove(false);
        }

        view.setInputEnabled(true);
        BoardUtilsKt.setBoardLocked(false);
        BoardUtilsKt.setStartAreaLocked(false);
    }

    /**
     * With one-touch put off, any touch makes a move. With it on, only a touch on the column the
     * animator already stands over does, so a first touch on another column just unlocks the board
     * again, as does a full column.
     */
    @Override
    public void placeMove(int colTouched) {
        BoardUtilsKt.setBoardLocked(true);
        if (AppLog.enabled) {
            AppLog.logDebugTagged(tag, "GameLogic onBoardTouch colTouched = " + colTouched);
        }

        if (!GameSettings.getInstance().isOneTouchPutChecker() || (BoardState.tileAnimator.getCurrColumn() == colTouched) ) {
            if (board.isColumnFree(colTouched)) {
                int freeRow = board.findDropRow(colTouched);
                if (freeRow != -1) {
                    handleUserTurn(freeRow, colTouched);
                }
            } else {
                BoardUtilsKt.setBoardLocked(false);
            }
        } else {
            BoardUtilsKt.setBoardLocked(false);
        }
    }

    @Override
    protected void startNewRound() {
        view.onSelectNewGame();
        view.setInputEnabled(true);
    }

    /**
     * Credits the side that is not to move: with isUserTurn true the win goes to player2's seed,
     * otherwise to player1's.
     */
    @Override
    public void onRoundEnd() {
        if (isUserTurn) {
            if (board.player2 == Seed.CROSS) board.crossWins++;
            else board.noughtWins++;
        } else {
            if (board.player1 == Seed.CROSS) board.crossWins++;
            else board.noughtWins++;
        }
    }

    /**
     * Maps the first-step setting to the opener and the inherited round flags. X and XO let
     * player1 open when it holds CROSS, and O lets it open when it holds NOUGHT. XO also sets
     * roundStarted, which makes the opener alternate between rounds.
     */
    protected void setupTurnOrder() {
        switch (GameSettings.getInstance().getFirstStep()) {
            case X:
                roundStarted = false;
                roundOver = false;
                isAnimating = true;
                if (board.player1 == Seed.CROSS) {
                    isUserTurn = true;
                    startsAsUser = true;
                } else {
                    isUserTurn = false;
                    startsAsUser = false;
                }
                break;

            case XO:
                roundStarted = true;
                roundOver = false;
                isAnimating = false;
                if (board.player1 == Seed.CROSS) {
                    isUserTurn = true;
                    startsAsUser = true;
                } else {
                    isUserTurn = false;
                    startsAsUser = false;
                }
                break;

            case O:
                roundStarted = false;
                roundOver = true;
                isAnimating = false;
                if (board.player1 == Seed.NOUGHT) {
                    isUserTurn = true;
                    startsAsUser = true;
                } else {
                    isUserTurn = false;
                    startsAsUser = false;
                }
                break;
        }
    }

    /**
     * With roundStarted the opener alternates, so a round opened by the user is followed by one
     * opened by the other side. Otherwise both branches set isUserTurn to startsAsUser, so the
     * same side opens every round.
     */
    protected void determineNextRoundFirstTurn() {
        if (roundStarted) {
            startsAsUser = !startsAsUser;
            isUserTurn = startsAsUser;
        } else {
            if (startsAsUser) {
                isUserTurn = startsAsUser;
            } else {
                isUserTurn = false;
            }
        }

        if (Logger.INSTANCE.getLogLevel() != Application.LOG_NONE) {
            AppLog.logDebugTagged(tag, "GameLogic, determineNextRoundFirstTurn: isUserTurn = " + isUserTurn);
        }
    }

    /**
     * Returns false at once until the board reports itself nearly full, skipping the line search
     * early in a round. A line for seed ends the round and sets lastRoundWon when seed is
     * player1's, and a full board without a line ends it as a draw. Anything else keeps the round
     * going.
     */
    protected synchronized boolean isRoundOver(Seed seed) {
        if (!board.isNearlyFull()) {
            return false;
        }

        if (board.findLine(seed, true)) {
            AppLog.logDebugTagged(tag,"GameLogic, isRoundOver: seed = " + seed + " won !");

            if (seed == board.player1) lastRoundWon = true;
            board.isGameOver = true;
        } else {
            if (board.isBoardFull()) {
                AppLog.logDebugTagged(tag,"GameLogic, isRoundOver: isTie = true");
                board.isDraw = true;
                board.isGameOver = true;
            } else {
                return false;
            }
        }
        return true;
    }

}
