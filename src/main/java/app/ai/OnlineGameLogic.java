/*
 * Runs an online match of several rounds between the local user (board.player1) and a remote
 * opponent (board.player2), alternating turns, timing each turn and keeping the score. A local
 * move goes from placeMove or onPutToColumn into userTurn, which records the cell, sends a Move on
 * a one-thread executor and sets isMyTurnSentToApi; a later onPutToColumn then shows the tile, and
 * onPlaced routes the landed tile to the user or opponent completion handler. Remote moves arrive
 * in userTurnReceived, which applies, queues or drops each one by its round number. A libGDX Timer
 * task counts down every turn; at zero, onTimeout schedules handleTurnTimeoutOnSchedule on a
 * separate scheduler, which posts follow-up work through Logger.postRunnable. After maxRounds
 * rounds, finishGame shows the result dialog, and disposeGame stops the timer tasks and both
 * thread pools.
 */
package app.ai;

import app.ads.ConsentChecks;
import app.ads.DialogController;
import app.ads.ProgressManager;
import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;
import app.checker.CheckerState;
import app.constants.AdType;
import app.constants.AnalyticsEvent;
import app.debug.AppLog;
import app.game.Difficulty;
import app.game.GameSettings;
import app.game.Lang;
import app.multiplayer.MultiPlayerService;
import app.platform.Logger;
import app.achievements.PlayerProfile;
import app.scene.GameScene;
import app.unlock.RateDialog;
import com.veldenix.shared.multiplayer.data.Seed;
import com.veldenix.shared.multiplayer.data.db.Move;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Timer;
import game.tiles.SeedTile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OnlineGameLogic extends GameLogic {
    /**
     * Countdown shown in the status line. startTurnTimeout resets it to turnTimeout, and each
     * timer tick decrements it once after it has been displayed.
     */
    private int secondsLeft;
    /**
     * The one live countdown task. startTurnTimeout cancels it if it is still scheduled before
     * replacing it, so at most one is running at a time.
     */
    private Timer.Task turnTimeoutTask;
    /**
     * Counts tiles shown by both sides in the current round. It is reset in setInputEnabled and
     * reported to recordRoundResult.
     */
    private int tilesPlacedInRound;
    /**
     * Incremented at the start of every round in setInputEnabled, so it is 1 during the first
     * round and equals maxRounds during the last one. It tags each outgoing Move and is compared
     * with move.round on incoming moves.
     */
    private int roundsPlayed = 0;
    /**
     * Single worker thread, so network sends (moves and game end) leave the calling thread and go
     * out in the order they were submitted. It must not be used after disposeGame has shut it
     * down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Runs the delayed timeout decision. Its future is kept in scheduledRoundTask so that an
     * opponent move arriving in time can cancel it.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by markTimeoutAndEndTurn for the side that let its turn expire. cancelTurnTimeout clears
     * only the flag of the side whose turn it is.
     */
    private boolean userTimedOut;
    private boolean opponentTimedOut;
    /**
     * Multiplayer service that receives moves, round starts and game end notices.
     */
    private MultiPlayerService boardController = ServiceManager.getInstance().multiPlayerApi;

    /**
     * True while the local user may move. The tile-completion handlers flip it, and
     * determineNextRoundFirstTurn recomputes it for each round.
     */
    private boolean isMyTurn;
    /**
     * Who opens the current round. It alternates between rounds only when roundStarted is true.
     */
    private boolean isMyFirstStep;
    /**
     * Set by isRoundOver only when player1 completes a line, and cleared at every round start.
     */
    private boolean isUserWinner;

    /**
     * True from userTurn until onUserTilePutCompleted. It tells onPutToColumn that the user's move
     * was already sent, so the tile is shown instead of being sent a second time.
     */
    private boolean isMyTurnSentToApi;

    private int turnTimeoutSeconds = 5;
    /**
     * Both values are read from GameSettings once, in the constructor. turnTimeout is in seconds,
     * because the countdown task repeats every second and decrements secondsLeft by one each time.
     */
    private int maxRounds;
    private int turnTimeout;

    /**
     * The last move built by userTurn. sendUserTurnToController reads this field when the executor
     * runs it, and onUserTurnSent animates it.
     */
    private Move userMove;
    /**
     * An opponent move whose round number is ahead of roundsPlayed is held here. startNewRound
     * replays it, and it is cleared once an opponent tile finishes landing.
     */
    private Move queuedOpponentMove;

    /**
     * Future of the delayed timeout decision scheduled by onTimeout.
     */
    private ScheduledFuture scheduledRoundTask;

    /**
     * determineFirstTurn runs after super(gameScene) because it reads board.player1. The shared
     * difficulty setting is switched to ONLINE for this game.
     */
    public OnlineGameLogic(GameScene gameScene) {
        super(gameScene);
        maxRounds = GameSettings.getInstance().getOnlineRounds();
        turnTimeout = GameSettings.getInstance().getOnlineTurnTimeout();

        determineFirstTurn();

        GameSettings.getInstance().setDifficulty(Difficulty.ONLINE);
        if (AppLog.enabled) AppLog.logDebugTagged(tag, "OnlineGameLogic" +
                " constructor user1Seed = " + board.player1 + ", user2seed = " + board.player2 +
                ", isMyFirstStep = " + isMyFirstStep);
    }

    /**
     * Sends the game end notice on the executor, then picks the result by comparing the seed win
     * counters with the user's seed. For example, with crossWins 3, noughtWins 2 and player1
     * NOUGHT, the user gets the lose message and colour. Equal counts give the tie message and
     * leave isWinner false.
     */
    private void finishGame() {
        AppLog.logDebugTagged(tag, "OnlineGameLogic finishGame");

        executor.execute(this::reportGameEnd);

        boolean isWinner = false;
        Color textColor;
        String gameCompletedMessage;

        if (board.crossWins == board.noughtWins) {
            textColor = Color.valueOf(ResourcesManager.getInstance().settings.tieColor);
            gameCompletedMessage = CheckerState.INSTANCE.getTieMessage();
        } else if (board.crossWins > board.noughtWins) {

            if (board.player1 != Seed.CROSS) {
                textColor = Color.valueOf(ResourcesManager.getInstance().settings.loseColor);
                gameCompletedMessage = CheckerState.INSTANCE.getLoseMessage();
            } else {
                textColor = Color.valueOf(ResourcesManager.getInstance().settings.winColor);
                gameCompletedMessage = CheckerState.INSTANCE.getWinMessage();

                isWinner = true;
            }
        } else if (board.player1 != Seed.NOUGHT) {
            textColor = Color.valueOf(ResourcesManager.getInstance().settings.loseColor);
            gameCompletedMessage = CheckerState.INSTANCE.getLoseMessage();
        } else {
            textColor = Color.valueOf(ResourcesManager.getInstance().settings.winColor);
            gameCompletedMessage = CheckerState.INSTANCE.getWinMessage();

            isWinner = true;
        }

        // Only the player who created the room logs the completed-game analytics event.
        if (GameSettings.getInstance().isMeCreatedRoom()) {
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.ONLINE_COMPLETED_GAME);
        }

        showGameOverDialog(gameCompletedMessage, textColor, isWinner);
    }

    /**
     * Runs on the executor and tells the service whether this device created the room.
     */
    private void reportGameEnd() {
        boardController.sendGameEnd(GameSettings.getInstance().isMeCreatedRoom());
    }

    private void retryQuitOnTimeout() {
        quitGameOnTimeout();
    }

    private void retryQuitOnTimeoutWithCallback() {
        quitGameOnTimeout();
    }

    /**
     * Records which side timed out, then moves straight to a new round through
     * createRoundOrObserve(false). Each flag stays set until that side starts a move, so a second
     * timeout before then ends the match in handleTurnTimeoutOnSchedule.
     */
    private void markTimeoutAndEndTurn() {
        if (isMyTurn) {
            userTimedOut = true;
        } else {
            opponentTimedOut = true;
        }
        createRoundOrObserve(false);
    }

    /**
     * Runs on the scheduler thread 1.5 s after a timeout. sendGameEnd is called directly on this
     * thread, while follow-up work goes through Logger.postRunnable. There are three outcomes: if
     * a timeout flag is still pending, the match ends; if the last round is being played, the
     * match ends; otherwise the timeout is recorded and a new round starts.
     */
    private void handleTurnTimeoutOnSchedule() {
        if (userTimedOut || opponentTimedOut) {
            boardController.sendGameEnd(GameSettings.getInstance().isMeCreatedRoom());
            Logger.INSTANCE.postRunnable(this::retryQuitOnTimeout);
        } else {
            if (roundsPlayed == maxRounds) {
                boardController.sendGameEnd(GameSettings.getInstance().isMeCreatedRoom());
                Logger.INSTANCE.postRunnable(this::retryQuitOnTimeoutWithCallback);
            } else {
                Logger.INSTANCE.postRunnable(this::markTimeoutAndEndTurn);
            }
        }
    }

    /**
     * Exit callback of the timeout end dialog. The game is disposed before the scene changes, and
     * an interstitial is shown only when isPremium() is true.
     */
    private void onLeaveToMenu(Void unused) {
            disposeGame();
            SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);

            if (ConsentChecks.INSTANCE.isPremium()) {
                ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
            }
    }

    /**
     * Returns to the online lobby only while the net-limits manager still allows online play;
     * otherwise it goes to the main menu.
     */
    private void onLeaveToOnlineMenu(Void unused) {
            disposeGame();
            if (ServiceManager.getInstance().getNetLimitsManager().isOnlineAllowed()) {
                SceneManager.getInstance().changeScene(SceneManager.SceneType.ONLINE_MULTIPLAYER);
            } else {
                SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
            }
            if (ConsentChecks.INSTANCE.isPremium()) {
                ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
            }
    }

    private void onLeaveToMainMenu(Void unused) {
        changeSceneWithAd(SceneManager.SceneType.MAIN_MENU, true);
    }

    /**
     * Checks run in order: the congrats dialog first, then the rate dialog for a winner when the
     * setting allows it, and otherwise a plain change to the main menu with an ad.
     */
    private void onExitAfterRateCheck(boolean isUserWinner, Void unused) {
            disposeGame();
            if (PlayerProfile.getInstance().shouldShowCongrats()) {
                DialogController.INSTANCE.showCongrats(this::onLeaveToMainMenu);
            } else if (isUserWinner && GameSettings.getInstance().isShowRateMeDialogInOnlineGame()) {
                SceneManager.SceneType changeSceneToOnExit = SceneManager.SceneType.MAIN_MENU;
                showRateMeDialog(changeSceneToOnExit);
            } else {
                changeSceneWithAd(SceneManager.SceneType.MAIN_MENU, true);
            }
    }

    /**
     * The destination is the online lobby when online play is allowed, and the main menu
     * otherwise. When shouldShowCongrats is true, this path changes scene directly, with neither
     * showCongrats nor the rate dialog.
     */
    private void onExitAfterRateCheckOnline(boolean isUserWinner, Void unused) {
            disposeGame();
            if (PlayerProfile.getInstance().shouldShowCongrats()) {
                SceneManager.SceneType changeScene = ServiceManager.getInstance().getNetLimitsManager().isOnlineAllowed() ?
                        SceneManager.SceneType.ONLINE_MULTIPLAYER : SceneManager.SceneType.MAIN_MENU;
                changeSceneWithAd(changeScene, true);
            } else {
                final SceneManager.SceneType changeSceneToOnExit = ServiceManager.getInstance().getNetLimitsManager().isOnlineAllowed() ?
                        SceneManager.SceneType.ONLINE_MULTIPLAYER : SceneManager.SceneType.MAIN_MENU;
                if (isUserWinner && GameSettings.getInstance().isShowRateMeDialogInOnlineGame()) {
                    showRateMeDialog(changeSceneToOnExit);
                } else {
                    changeSceneWithAd(changeSceneToOnExit, true);
                }
            }
    }

    /**
     * Whatever value the rate dialog passes to its callback, the callback goes to onRateDeclined.
     */
    private void showRateMeDialogAndLoad(SceneManager.SceneType loadSceneOnCancel) {
        new RateDialog().show(view.stage, isConfirmed ->
                onRateDeclined(loadSceneOnCancel, isConfirmed));
    }

    /**
     * Logs the decline and increments the counter of declines in online games before leaving for
     * the given scene.
     */
    private void onRateDeclined(SceneManager.SceneType loadSceneOnCancel, Void unused) {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME);
        GameSettings.getInstance().incrementDeclinedInOnline();
        changeSceneWithAd(loadSceneOnCancel, true);
    }

    private void sendUserTurnToController() {
        boardController.sendMove(userMove);
    }

    /**
     * The interstitial is shown only when withAlert is true and isPremium() is true.
     */
    private void changeSceneWithAd(SceneManager.SceneType scene, boolean withAlert) {
        SceneManager.getInstance().changeScene(scene);
        if (withAlert && ConsentChecks.INSTANCE.isPremium()) {
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
        }
    }

    /**
     * Runs after the opponent's tile lands. The round either ends, or the turn passes to the user,
     * with the board and start area unlocked and the countdown restarted.
     */
    private void onOpponentTilePutCompleted() {
        AppLog.logDebugTagged(tag, "OnlineGameLogic onOpponentTilePutCompleted");
        SoundManager.getInstance().playOpponentMove();
        // Only the seed that just moved is checked for a finished round.
        if (isRoundOver(board.player2)) {
            roundOver();
        } else {
            // This lets the next Player do their turn
            isMyTurn = true;
            showTurn(board.player1);
            onUserTurnStarted();
            startTurnTimeout();
            BoardUtilsKt.setBoardLocked(false);
            BoardUtilsKt.setStartAreaLocked(false);
        }
        // Cleared in both branches, so a move replayed by startNewRound is not replayed again in a
        // later round.
        queuedOpponentMove = null;
    }

    /**
     * Called from the countdown task when secondsLeft reaches 0. If the user's turn expired,
     * onRoundEnd credits player2's seed; otherwise incrementPlayerScore credits player1's seed.
     */
    private void onTimeout() {
        AppLog.logDebugTagged(tag, "OnlineMultiGameLogic onTimeout isMyTurn = " + isMyTurn);
        CheckerState.INSTANCE.resetStatus();
        if (isMyTurn) {
            CheckerState.INSTANCE.getQuitMessage(true);
            onRoundEnd();
        } else {
            CheckerState.INSTANCE.getQuitMessage(false);
            incrementPlayerScore();
        }
        refreshScoreLabels();

        // The 1500 ms wait leaves room for a late opponent move in the current round;
        // userTurnReceived cancels this future when one arrives.
        scheduledRoundTask = scheduler.schedule(() -> handleTurnTimeoutOnSchedule(), 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Mirrors onOpponentTilePutCompleted, but hands the turn to the opponent and leaves input
     * locked. Clearing isMyTurnSentToApi means the user's next onPutToColumn sends a new move.
     */
    private void onUserTilePutCompleted() {
        AppLog.logDebugTagged(tag, "OnlineGameLogic onUserTilePutCompleted");
        SoundManager.getInstance().playMyMove();
         if (isRoundOver(board.player1)) {
            roundOver();
        } else {
            // This lets the next Player do their turn
            isMyTurn = false;
            showTurn(board.player2);
            onUserTurnStarted();
            startTurnTimeout();
        }
        isMyTurnSentToApi = false;
    }

    /**
     * Stops the countdown, locks input and stores the cell in lastMove for showTile before
     * starting the animator toward the column. The row is taken from the move as received.
     */
    private void opponentTurnBeforeCheckerPut(int row, int col) {
        AppLog.logDebugTagged(tag, "OnlineGameLogic opponentTurnBeforeCheckerPut");
        cancelTurnTimeout();
        BoardUtilsKt.setBoardLocked(true);
        BoardUtilsKt.setStartAreaLocked(true);
        lastMove[0] = row;
        lastMove[1] = col;

        BoardState.tileAnimator.moveAndPut(col);
    }

    /**
     * Shows the end dialog in the lose colour, with the quit message for the side whose turn it
     * is, after resetting the room in the net-limits manager.
     */
    private void quitGameOnTimeout() {
        AppLog.logDebugTagged(tag, "OnlineMultiGameLogic quitGameOnTimeout");

        Color textColor = Color.valueOf(ResourcesManager.getInstance().settings.loseColor);
        String timeoutFinishMessage = CheckerState.INSTANCE.getQuitMessage(isMyTurn);

        ServiceManager.getInstance().getNetLimitsManager().resetRoom();
        DialogController.INSTANCE.showGameEnd(getScores(), timeoutFinishMessage, textColor,
                this::onLeaveToMenu, this::onLeaveToOnlineMenu);
    }

    /**
     * Both exit buttons carry isUserWinner into their handlers, so the rate dialog is offered only
     * to a winner.
     */
    private void showGameOverDialog(String text, Color textColor, boolean isUserWinner) {
        DialogController.INSTANCE.showGameEnd(getScores(), text, textColor,
                (result) -> onExitAfterRateCheck(isUserWinner, result),
                (result) -> onExitAfterRateCheckOnline(isUserWinner, result));
    }

    private void showOpponentTile() {
        AppLog.logDebugTagged(tag, "OnlineGameLogic showOpponentTile");
        showTile(board.player2);
    }

    private void showRateMeDialog(SceneManager.SceneType loadSceneOnCancel) {
        AppLog.logDebugTagged(tag, "OnlineGameScene showRateMeDialog loadSceneOnCancel = " + loadSceneOnCancel);

        if (GameSettings.getInstance().isUserAgreedFlag()) {
            ServiceManager.getInstance().serviceApi.showNativeRateDialog();
            changeSceneWithAd(loadSceneOnCancel, false);
        } else {
            Logger.INSTANCE.postRunnable(() -> showRateMeDialogAndLoad(loadSceneOnCancel));
        }
    }

    /**
     * Takes a pooled tile, places it at lastMove, updates the board cell and moveCount, and counts
     * the tile for the round. lastMove must already have been set by userTurn or
     * opponentTurnBeforeCheckerPut.
     */
    private void showTile(Seed seed) {
        SeedTile seedTile = BoardState.poolTiles.obtain();
        seedTile.setSeedAt(lastMove[0], lastMove[1], seed);
        seedTile.showInStartArea(lastMove[1]);

        board.cells[lastMove[0]][lastMove[1]].seed = seed;
        board.moveCount++;

        tilesPlacedInRound++;

        BoardState.tileAnimator.hide();
        seedTile.putToBoard();
    }

    private void showUserTile() {
        AppLog.logDebugTagged(tag, "OnlineGameLogic showUserTile");
        showTile(board.player1);
    }

    /**
     * Only the column is used; the animator is moved to it, and the row is ignored here.
     */
    private void userTurnBeforeCheckerPut(int row, int col) {
        AppLog.logDebugTagged(tag, "OnlineGameLogic userTurnBeforeCheckerPut");
       BoardState.tileAnimator.moveAndPut(col);
    }

    /**
     * Clears the timeout flag of the side whose turn it is, then cancels the countdown task if one
     * exists.
     */
    public void cancelTurnTimeout() {
        AppLog.logDebugTagged(tag, "OnlineMultiGameLogic cancelTurnTimeout");
        if (isMyTurn) {
            userTimedOut = false;
        } else {
            opponentTimedOut = false;
        }

        if (turnTimeoutTask != null) {
            AppLog.logDebugTagged(tag, "OnlineMultiGameLogic cancelTurnTimeout" + " CANCELED");
            turnTimeoutTask.cancel();
        }

        CheckerState.INSTANCE.resetStatus();
    }

    /**
     * Input is locked first, and setInputEnabled then resets the board and advances the round.
     * Input is unlocked again only when the local user opens the round, which is judged by
     * isMyFirstStep. The countdown always restarts at the end.
     */
    public void createRoundOrObserve(boolean isGameStartedNow) {
        BoardUtilsKt.setStartAreaLocked(true);
        BoardUtilsKt.setBoardLocked(true);
        AppLog.logDebugTagged(tag, "OnlineMultiGameLogic createRoundOrObserve");
        setInputEnabled(isGameStartedNow);
            if (isMyFirstStep) {
                CheckerState.INSTANCE.showMyTurnStatus();
                BoardUtilsKt.setStartAreaLocked(false);
                BoardUtilsKt.setBoardLocked(false);
            } else {
                CheckerState.INSTANCE.showOpponentTurnStatus();
            }
        ProgressManager.getInstance().refreshProgress();

        startTurnTimeout();
    }

    /**
     * The user moves first when player1's seed matches the opener the setting requires: CROSS for
     * X and XO, NOUGHT for O. roundStarted is true only for XO, and that makes
     * determineNextRoundFirstTurn alternate openers. There is no default branch, so any other
     * value leaves these fields unchanged.
     */
    protected void determineFirstTurn() {
        switch (GameSettings.getInstance().getFirstStep()) {
            case X:
                isAnimating = true;
                roundStarted = false;
                roundOver = false;

                if (board.player1 == Seed.CROSS) {
                    isMyTurn = true;
                    isMyFirstStep = true;
                } else {
                    isMyTurn = false;
                    isMyFirstStep = false;
                }

                break;
            case XO:
                roundStarted = true;
                isAnimating = false;
                roundOver = false;

                if (board.player1 == Seed.CROSS) {
                    isMyTurn = true;
                    isMyFirstStep = true;
                } else {
                    isMyTurn = false;
                    isMyFirstStep = false;
                }

                break;
            case O:
                roundOver = true;
                roundStarted = false;
                isAnimating = false;

                if (board.player1 == Seed.NOUGHT) {
                    isMyTurn = true;
                    isMyFirstStep = true;
                } else {
                    isMyTurn = false;
                    isMyFirstStep = false;
                }
                break;
        }

        if (AppLog.enabled) AppLog.logDebugTagged(tag, "OnlineMultiGameLogic determineFirstTurn isFirstStepXO = " + roundStarted + ", isMyFirstStep = " + isMyFirstStep);
    }

    /**
     * When roundStarted is true, the opener alternates: if the user opened round 1, the opponent
     * opens round 2 and the user round 3. Otherwise both branches set isMyTurn to isMyFirstStep,
     * so the same side opens every round.
     */
    protected void determineNextRoundFirstTurn() {
        if (roundStarted) {
            isMyFirstStep = !isMyFirstStep;
            isMyTurn = isMyFirstStep;
        } else {
            if (isMyFirstStep) {
                isMyTurn = isMyFirstStep;
            } else {
                isMyTurn = false;
            }
        }
        if (AppLog.enabled) AppLog.logDebugTagged(tag, "OnlineGameLogic," +
                " determineNextRoundFirstTurn: isMyFirstStep = " + isMyFirstStep);
    }

    /**
     * Timer.instance().clear() removes every task on the shared libGDX timer, not only the
     * countdown. shutdownNow interrupts running work, and both pools reject new tasks afterwards.
     */
    public void disposeGame() {
        AppLog.logDebugTagged(tag, "OnlineGameLogic dispose");
        Timer.instance().clear();

        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    /**
     * Sets status and locks from isMyTurn, starts multiplayer in the net-limits manager and starts
     * the countdown. Unlike createRoundOrObserve, it neither resets the board nor advances
     * roundsPlayed.
     */
    public void initGameForJoinedRoomOnce() {
        AppLog.logDebugTagged(tag, "OnlineMultiGameLogic initGameForJoinedRoomOnce");
        if (isMyTurn) {
            CheckerState.INSTANCE.showMyTurnStatus();
            BoardUtilsKt.setStartAreaLocked(false);
            BoardUtilsKt.setBoardLocked(false);
        } else {
            CheckerState.INSTANCE.showOpponentTurnStatus();
            BoardUtilsKt.setStartAreaLocked(true);
            BoardUtilsKt.setBoardLocked(true);
        }

        ProgressManager.getInstance().refreshProgress();

        ServiceManager.getInstance().getNetLimitsManager().startMultiplayer();

        startTurnTimeout();
    }

    /**
     * True during the final round, because roundsPlayed is incremented when a round starts.
     */
    public boolean isLastRound() {
        return roundsPlayed == maxRounds;
    }

    /**
     * A line is checked before a full board, so a line completed by the last free cell counts as a
     * win, not a draw. isUserWinner is set only when the winning seed is player1.
     */
    protected boolean isRoundOver(Seed seed) {
        if (!board.isNearlyFull()) {
            return false;
        }

        if (board.findLine(seed, true)) { // seed won
            AppLog.logDebugTagged(tag, "GameLogic, isRoundOver: seed = " + seed + " won !");
            if (seed == board.player1) {
                isUserWinner = true;
            }
            board.isGameOver = true;
            return true;
        } else if (board.isBoardFull()) { // it's a draw
            AppLog.logDebugTagged(tag, "GameLogic, isRoundOver: isTie = true");
            // A tie is flagged through isDraw. roundOver reads isDraw as the draw case.
            board.isDraw = true;
            board.isGameOver = true;
            return true;
        }

        return false;
    }

    /**
     * A free row of -1 means a full column, and nothing happens then. On the user's turn, an
     * unsent move goes to userTurn and an already sent one is shown; on the opponent's turn, the
     * opponent tile is shown.
     */
    @Override
    public void onPutToColumn(int col, Seed tileSeedForTouch) {
        int freeRow = board.findDropRow(col);

        if (freeRow == -1) return;
        if (AppLog.enabled) AppLog.logDebugTagged(tag, "OnlineGameLogic onPrepareTileWithArrowStartPutToColumn" +
                    " freeRow ="+freeRow+ ", isMyTurnSentToApi=" + isMyTurnSentToApi +
                ", currSeed=" + tileSeedForTouch + ", isMyTurn=" + isMyTurn);
        if (isMyTurn) {
            if (isMyTurnSentToApi) {
                showUserTile();
            } else {
                userTurn(freeRow, col);
            }
        } else {
            showOpponentTile();
        }
    }

    @Override
    public void onPlaced(int row, int col, Seed tileSeedAtCell) {
        // Dispatches on the seed of the landed tile, so any seed other than player1 takes the
        // opponent path.
        if (tileSeedAtCell == board.player1) {
            onUserTilePutCompleted();
        } else {
            onOpponentTilePutCompleted();
        }
    }

    @Override
    public void onMoveFinished(int column, Seed resSeedForColumn) {

    }

    /**
     * Credits the user's seed counter.
     */
    public void incrementPlayerScore() {
        if (board.player1 == Seed.CROSS) {
            board.crossWins++;
        } else {
            board.noughtWins++;
        }
    }

    @Override
    public boolean isGameOver() {
        return super.isGameOver();
    }

    @Override
    protected void markWinningCombination() {
        super.markWinningCombination();
    }

    /**
     * Unlocks input only on the user's turn; on the opponent's turn it shows the status and leaves
     * the locks as they are.
     */
    public void onRoundsCreated() {
        if (!isMyTurn) {
            CheckerState.INSTANCE.showOpponentTurnStatus();
        } else {
            CheckerState.INSTANCE.showMyTurnStatus();
            BoardUtilsKt.setStartAreaLocked(false);
            BoardUtilsKt.setBoardLocked(false);
        }

        AppLog.logDebugTagged(tag, "OnlineMultiGameLogic onRoundsCreated isMyTurn = " + isMyTurn);
        ProgressManager.getInstance().refreshProgress();

        ServiceManager.getInstance().getNetLimitsManager().startMultiplayer();
        startTurnTimeout();
    }

    /**
     * Credits the side whose turn it is not. For example, with player1 CROSS and isMyTurn true,
     * noughtWins is incremented.
     */
    @Override
    public void onRoundEnd() {
        if (isMyTurn) {
            if (board.player2 == Seed.CROSS) {
                board.crossWins++;
            } else {
                board.noughtWins++;
            }
        } else {
            if (board.player1 == Seed.CROSS) {
                board.crossWins++;
            } else {
                board.noughtWins++;
            }
        }
    }

    /**
     * Called at every turn hand-over by both completion handlers; it does nothing here.
     */
    public void onUserTurnStarted() {

    }

    /**
     * userMove must be non-null here, so userTurn must have run first.
     */
    public void onUserTurnSent() {
        AppLog.logDebugTagged(tag, "OnlineGameLogic onUserTurnSent");
        userTurnBeforeCheckerPut(userMove.row, userMove.col);
    }

    @Override
    public void refreshScoreLabels() {
        super.refreshScoreLabels();
    }

    /**
     * The task runs immediately and then every second. Each tick shows secondsLeft, marked urgent
     * at 10 or below; at 0 the task cancels itself and calls onTimeout. For example, with
     * turnTimeout 30, it shows 30 down to 0 over 31 ticks, and onTimeout fires about 30 s after
     * the start.
     */
    public void startTurnTimeout() {
        AppLog.logDebugTagged(tag, "startTurnTimeout");

        if (turnTimeoutTask != null && turnTimeoutTask.isScheduled()) {
            turnTimeoutTask.cancel();
        }

        secondsLeft = turnTimeout;
        final String opponentText = Lang.combine(Lang.getString("opponent_turn"), " ");
        if (!isMyTurn) {
            CheckerState.INSTANCE.showStatusMessage(opponentText + secondsLeft, false);
        }

        // The status for the opponent's turn is shown once before scheduling, so it appears before
        // the first tick.
        turnTimeoutTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (!isMyTurn) {
                    CheckerState.INSTANCE.showStatusMessage(opponentText + " " + secondsLeft, secondsLeft > 10 ? false : true);
                } else {
                    if (secondsLeft <= 10) {
                        String hurryUpText = Lang.combine(Lang.getString("user_turn_hurry_up"), " ", "" + secondsLeft);
                        CheckerState.INSTANCE.showStatusMessage(hurryUpText, true);
                    } else {
                        CheckerState.INSTANCE.showStatusMessage("" + secondsLeft, false);
                    }
                }

                // This check comes after the status update, so 0 is displayed before onTimeout
                // runs.
                if (secondsLeft == 0) {
                    cancel();
                    onTimeout();
                }
                secondsLeft--;
            }
        }, 0, 1); // delay, repeat in seconds;
    }

    /**
     * For example, in the second of five rounds this shows "2/5".
     */
    public void updateRoundLabel() {
        view.txtRoundsStatus.setText(roundsPlayed + "/" + maxRounds);
        view.txtRoundsStatus.setVisible(true);
    }

    /**
     * Cancels the countdown, locks input, records the cell and builds a Move tagged with the
     * current round, then sends it on the executor. The tile is not placed here; setting
     * isMyTurnSentToApi makes the next onPutToColumn show it.
     */
    protected void userTurn(int row, int col) {
        if (AppLog.enabled) AppLog.logDebugTagged(tag, "OnlineGameLogic userTurn [" + row + "][" + col + "]");
        cancelTurnTimeout();

        BoardUtilsKt.setBoardLocked(true);
        BoardUtilsKt.setStartAreaLocked(true);

        lastMove[0] = row;
        lastMove[1] = col;

        userMove = new Move(row, col, roundsPlayed);

        executor.execute(this::sendUserTurnToController);

        isMyTurnSentToApi = true;
    }

    public void userTurnReceived(Move move) {
        if (AppLog.enabled) AppLog.logDebugTagged(tag, "OnlineMultiGameLogic userTurnReceived: " +
                "[" + move.row + "][" + move.col + "]" + " for round = " + move.round +
                ", currRound = " + roundsPlayed + ", lastMoveQueued = " + queuedOpponentMove);
        // A move for a later round is held until startNewRound, and one for an earlier round is
        // dropped. Only a move for the current round is applied now.
        if (roundsPlayed < move.round) {
            queuedOpponentMove = move;
        } else if (roundsPlayed == move.round) {
            // An opponent move that arrives during the 1.5 s wait after a timeout cancels the
            // pending decision, so the round is not ended by the timeout.
            if (scheduledRoundTask != null && !scheduledRoundTask.isDone()) {
                AppLog.logDebugTagged(tag, "OnlineMultiGameLogic userTurnReceived isMyTurn" + " CANCEL scheduledFutureCreateRoundOrObserve");
                scheduledRoundTask.cancel(true);
            }
            opponentTurnBeforeCheckerPut(move.row, move.col);
        }
    }

    /**
     * Locks input, updates the draw count or the winner's seed counter, plays the sound and shows
     * the status. The result is then recorded, and the match either finishes or starts the next
     * round.
     */
    protected void roundOver() {
        AppLog.logDebugTagged(tag, "OnlineMultiGameLogic roundOver roundsPlayed = " + roundsPlayed);

        BoardUtilsKt.setBoardLocked(true);
        BoardUtilsKt.setStartAreaLocked(true);

        // isDraw is set here only by the tie case in isRoundOver.
        if (board.isDraw) {
            board.drawCount++;
            SoundManager.getInstance().playLose();
            CheckerState.INSTANCE.showTieStatus();
        } else {
            markWinningCombination();
            if (isUserWinner) {
                if (board.player1 == Seed.CROSS) {
                    board.crossWins++;
                } else {
                    board.noughtWins++;
                }
                SoundManager.getInstance().playGameWin();
                CheckerState.INSTANCE.showWinStatus();
                GameSettings.getInstance().setLastRoundWon(true);
            } else {
                if (board.player2 == Seed.CROSS) {
                    board.crossWins++;
                } else {
                    board.noughtWins++;
                }
                SoundManager.getInstance().playLose();
                CheckerState.INSTANCE.showLoseStatus();
                GameSettings.getInstance().setLastRoundWon(false);
            }
        }
        refreshScoreLabels();
        CheckerState.INSTANCE.resetStatus();
        // result: 1 = user won, 0 = tie, 2 = opponent won
        ProgressManager.getInstance().recordRoundResult(isUserWinner ? 1 : board.isDraw ? 0 : 2, tilesPlacedInRound, null);

        // roundsPlayed already counts the round that just ended, so equality means the final round
        // is over.
        if (roundsPlayed == maxRounds) {
            ServiceManager.getInstance().getNetLimitsManager().resetRoom();
            finishGame();
        } else {
            autoStartNewRound();
        }
    }

    /**
     * Sets up the next round first, then replays a queued opponent move if there is one. The
     * queued move stays set until the opponent's tile finishes landing.
     */
    @Override
    protected void startNewRound() {
        createRoundOrObserve(false);

        if (queuedOpponentMove != null) {
            AppLog.logDebugTagged(tag, "OnlineMultiGameLogic onTimerFinishedOfAutoStartNewRound CALL handleOpponentReceivedTurn");
            opponentTurnBeforeCheckerPut(queuedOpponentMove.row, queuedOpponentMove.col);
        }
    }

    /**
     * Works as the per-round reset: the opener is recomputed unless the game is just starting,
     * then the board is reset, the round counter is advanced, the round label and turn are shown,
     * and the service is told that a round started.
     */
    @Override
    public void setInputEnabled(boolean isGameStartedNow) {
        if (AppLog.enabled) {
            com.badlogic.gdx.scenes.scene2d.Touchable isBoardLocked = BoardUtilsKt.getBoardTouchable();
            com.badlogic.gdx.scenes.scene2d.Touchable isStartAreaLocked = BoardUtilsKt.getStartAreaTouchable();
            AppLog.logDebug("OnlineGameLogic" +
                    " newRound, isBoardLocked = " + isBoardLocked +
                    ", isStartAreaLocked = " + isStartAreaLocked);
        }

        if (!isGameStartedNow) {
            determineNextRoundFirstTurn();
        }

        board.reset();

        isUserWinner = false;
        tilesPlacedInRound = 0;
        roundsPlayed++;

        isMyTurnSentToApi = false;
        updateRoundLabel();
        showTurn(isMyTurn ? board.player1 : board.player2);

        // Called on the caller's thread, not on the executor.
        boardController.sendRoundStarted();
    }

    /**
     * Ignored unless it is the user's turn. The board is locked at once, so a second touch is not
     * handled while this one is processed.
     */
    @Override
    public void placeMove(int colClicked) {
        if (!isMyTurn) return;

        BoardUtilsKt.setBoardLocked(true);
        if (AppLog.enabled) AppLog.logDebugTagged(tag, "OnePlayerLogic onBoardTouch colTouched = " + colClicked);

        // In one-touch mode, a tap counts only on the column where the animator currently is; any
        // other column unlocks the board and returns.
        if (GameSettings.getInstance().isOneTouchPutChecker() && BoardState.tileAnimator.getCurrColumn() != colClicked) {
            BoardUtilsKt.setBoardLocked(false);
            return;
        }

        if (board.isColumnFree(colClicked)) {
            int col = colClicked;
            int freeRow = board.findDropRow(col);

            if (freeRow == -1) return;
            userTurn(freeRow, col);
        } else {
            BoardUtilsKt.setBoardLocked(false);
        }
    }
}
