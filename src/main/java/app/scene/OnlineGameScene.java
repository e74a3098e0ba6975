/*
 * Runs the online two-player match screen: it builds the board UI, starts the network session as
 * host or guest, and routes network callbacks (connection changes, remote moves, reconnect
 * results, the opponent leaving) into the OnlineGameLogic taken from the parent scene. Leaving is
 * confirmed through a question dialog opened by the back icon or the back key, and both paths end
 * in navigateBack. pause treats sending the app to the background as leaving the match.
 * Interstitial ad steps run only when ConsentChecks reports premium.
 */
package app.scene;

import app.ai.BoardUtilsKt;
import app.ai.OnlineGameLogic;

import app.ads.ConsentChecks;
import app.ads.DialogController;
import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import app.analytics.AnalyticsTracker;

import app.checker.BoardLayout;

import app.constants.AdType;

import app.platform.Logger;

import app.debug.AppLog;

import app.game.GameSettings;
import app.game.Lang;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.Interpolation;

import game.tiles.ColorRect;

import com.veldenix.shared.multiplayer.data.db.Move;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class OnlineGameScene extends GameScene {
    /**
     * Set once in the constructor and used by every callback below; it is the same object as the
     * parent's logic, so both classes act on one game state.
     */
    private OnlineGameLogic logic;

    public OnlineGameScene() {
        super(SceneManager.SceneType.ONLINE_GAME);
        AppLog.d(logTag, "OnlineGameScene constructor finished");
        // The cast runs after super has created the logic for the ONLINE_GAME scene type; any
        // other logic type would throw ClassCastException here.
        this.logic = (OnlineGameLogic) this.getLogic();
    }

    @Override
    protected void initMenuButtons() {
        // The bar spans the full reference width, and its height is topBarHeight plus screenScale.
        ColorRect topBar = new ColorRect(0.0f, BoardLayout.getInstance().offsetLeft, BoardLayout.referenceWidth, BoardLayout.getInstance().topBarHeight + BoardLayout.getInstance().screenScale, Colors.getBarColor());
        this.stage.addActor(topBar);
        TextureRegion backIcon = ResourcesManager.getInstance().getGameIcBack();
        // Mirror the back icon for right-to-left languages
        if (Lang.isCurrentRtl())
            backIcon.flip(true, false);
        this.imgMenu = new Image(backIcon);
        this.imgMenu.setSize(BoardLayout.getInstance().dialOffset, BoardLayout.getInstance().dialOffset);

        // The listener acts in touchDown, so the dialog opens on press rather than on release.
        this.imgMenu.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                Interpolation interpolation = Interpolation.linear;
                // Gives press feedback: the icon shrinks to 90% and returns to full size over two
                // 0.05 s steps, 0.1 s in all.
                imgMenu.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, interpolation),
                        Actions.scaleTo(1f, 1f, 0.05f, interpolation)
                ));
                String askForLeaveDialogStr;
                // Arabic and Persian messages are split into lines of at most 28 characters, other
                // right-to-left languages are fitted to 28, and left-to-right text is used as is;
                // onBackPressed builds the text the same way.
                if (Lang.isCurrentRtl()) {
                    if (Lang.getLanguage() == Lang.Language.AR)
                        askForLeaveDialogStr = Lang.splitLines(Lang.getString("dialog_ask_for_leave_game"), 28, false);
                    else if (Lang.getLanguage() == Lang.Language.FA)
                        askForLeaveDialogStr = Lang.splitLines(Lang.getString("dialog_ask_for_leave_game"), 28, false);
                    else
                        askForLeaveDialogStr = Lang.getFittedText("dialog_ask_for_leave_game", 28, true);
                } else
                    askForLeaveDialogStr = Lang.getString("dialog_ask_for_leave_game");
                // Yes leads to navigateBack; No cancels, hides and removes the shared
                // dialogQuestion so the match carries on.
                DialogController.INSTANCE.showQuestion(true, askForLeaveDialogStr, confirmed -> {
                    if (confirmed) {
                        navigateBack();
                    } else {
                        DialogController.dialogQuestion.cancel();
                        DialogController.dialogQuestion.hide();
                        DialogController.dialogQuestion.remove();
                    }
                });
                // Returning true consumes the touch so it is not passed on to other actors.
                return true;
            }
        });
        // In right-to-left layouts the icon sits at the right edge, smallInset from it; otherwise
        // it sits smallInset from the left edge.
        if (Lang.isCurrentRtl()) {
            this.imgMenu.setPosition(BoardLayout.referenceWidth - imgMenu.getWidth() - BoardLayout.getInstance().smallInset, BoardLayout.getInstance().contentTop);
        } else {
            this.imgMenu.setPosition(BoardLayout.getInstance().smallInset, BoardLayout.getInstance().contentTop);
        }
        this.stage.addActor(this.imgMenu);
    }

    @Override
    public void create() {
        // The same flag picks host or guest start below.
        AppLog.d(logTag, "OnlineGameScene show isMeCreatedRoom = " + GameSettings.getInstance().isMeCreatedRoom());
        // Widgets are added before any logic call, so the round label and input state exist before
        // the network session can deliver moves.
        this.stage.addActor(createBackgroundTable());
        this.initBoardBackground();
        this.initScores();
        this.initStartArea();
        this.initMenuButtons();
        this.initTestButton();
        this.initRoundTimer();
        this.initStartTimerLabel();
        DialogController.INSTANCE.initEndGameDialog();

        this.logic.updateRoundLabel();
        this.logic.setInputEnabled(true);

        AnalyticsTracker.INSTANCE.trackScreen();

        // The room creator starts as host; a joiner starts as guest and then runs the logic's
        // one-time setup for a joined room, a step the host never takes.
        if (GameSettings.getInstance().isMeCreatedRoom()) {
            ServiceManager.getInstance().multiPlayerApi.startAsHost(GameSettings.getInstance().getBoardSize());
        } else {
            ServiceManager.getInstance().multiPlayerApi.startAsGuest(GameSettings.getInstance().getBoardSize());
            this.logic.initGameForJoinedRoomOnce();
        }
        // The interstitial is loaded here so that navigateBack or the end-game callbacks can show
        // it later.
        if (ConsentChecks.INSTANCE.isPremium())
            ServiceManager.getInstance().serviceApi.loadAd(AdType.INTERSTITIAL);
    }

    /**
     * Order matters: music is paused and the game disposed first, the departure is reported with
     * the host flag, the room is left only if the match was still running, and the scene changes
     * before the ad is shown.
     */
    private void navigateBack() {
        AppLog.d(logTag, "OnlineGameScene navigateBack");
        SoundManager.getInstance().pauseMusic(null);
        logic.disposeGame();

        ServiceManager.getInstance().multiPlayerApi.reportGameLeft(GameSettings.getInstance().isMeCreatedRoom());

        GameSettings.getInstance().adsDisabledTimeMillis++;

        if (!logic.isGameOver())
            ServiceManager.getInstance().getNetLimitsManager().leaveRoom();

        // When online play is still allowed the player returns to the multiplayer menu; otherwise
        // to the main menu.
        if (ServiceManager.getInstance().getNetLimitsManager().isOnlineAllowed())
            SceneManager.getInstance().changeScene(SceneManager.SceneType.ONLINE_MULTIPLAYER);
        else
            SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);

        if (ConsentChecks.INSTANCE.isPremium())
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
    }

    @Override
    public void onBackPressed() {
        String askForLeaveDialogStr;
        if (Lang.isCurrentRtl()) {
            if (Lang.getLanguage() == Lang.Language.AR)
                askForLeaveDialogStr = Lang.splitLines(Lang.getString("dialog_ask_for_leave_game"), 28, false);
            else if (Lang.getLanguage() == Lang.Language.FA)
                askForLeaveDialogStr = Lang.splitLines(Lang.getString("dialog_ask_for_leave_game"), 28, false);
            else
                askForLeaveDialogStr = Lang.getFittedText("dialog_ask_for_leave_game", 28, true);
        } else
            askForLeaveDialogStr = Lang.getString("dialog_ask_for_leave_game");
        // The answer is handled by onLeaveDialogResult, which repeats the menu icon's Yes/No
        // handling.
        DialogController.INSTANCE.showQuestion(true, askForLeaveDialogStr, confirmed -> onLeaveDialogResult(confirmed));
    }

    private void onLeaveDialogResult(Boolean confirmed) {
        if (confirmed) {
            navigateBack();
        } else {
            DialogController.dialogQuestion.cancel();
            DialogController.dialogQuestion.hide();
            DialogController.dialogQuestion.remove();
        }
    }

    /**
     * A restored connection re-sends the user's turn through the logic; a lost one shows a
     * non-fatal error made of two strings joined by a space, wrapped at 30 characters for
     * right-to-left languages.
     */
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            logic.onUserTurnSent();
        } else {
            String errorDuringOnlineGamePlay = null;
            if (Lang.isCurrentRtl())
                errorDuringOnlineGamePlay = Lang.splitLines(Lang.combine(Lang.getString("error_during_online_game"), " ", Lang.getString("error_no_network")), 30, false);
            else
                errorDuringOnlineGamePlay = Lang.combine(Lang.getString("error_during_online_game"), " ", Lang.getString("error_no_network"));
            DialogController.INSTANCE.showError(errorDuringOnlineGamePlay, false);
        }
    }

    /**
     * The remote move is handed to the logic unchanged; validation and board updates happen there.
     */
    public void applyRemoteMove(Move move) {
        logic.userTurnReceived(move);
    }

    @Override
    public void pause() {
        AppLog.d(logTag, "OnlineGameScene pause -> DISPOSE ALL, EXIT GAME");

        // Pausing counts as leaving: the departure is reported unless this is the last round.
        if (!logic.isLastRound()) {
            ServiceManager.getInstance().multiPlayerApi.reportGameLeft(GameSettings.getInstance().isMeCreatedRoom());
        }

        // super.pause runs between the report and leaving the room, so the report goes out before
        // the parent's pause handling.
        super.pause();

        // The room is left only while the match is still running, as in navigateBack.
        if (!logic.isGameOver()) {
            ServiceManager.getInstance().getNetLimitsManager().leaveRoom();
        }

        // With no pending last action the app shuts down: sound and stage are disposed and the
        // game exits; any exception is logged and not rethrown, so pause still returns normally.
        if (GameSettings.getInstance().getLastAction() == null) {
            try {
                SoundManager.getInstance().dispose();
                this.stage.dispose();
                Logger.INSTANCE.exitGame();
            } catch (Exception exception) {
                Logger.INSTANCE.logError("xo", "menu onExit", exception);
            }
        }
    }

    public void onReconnectResult(boolean result) {
        // A successful reconnect re-enters round setup through the logic; a failure shows the same
        // network error as onConnectionChanged.
        if (result)
            logic.onRoundsCreated();
        else {
            String errorDuringOnlineGamePlay = null;
            if (Lang.isCurrentRtl())
                errorDuringOnlineGamePlay = Lang.splitLines(Lang.combine(Lang.getString("error_during_online_game"), " ", Lang.getString("error_no_network")), 30, false);
            else
                errorDuringOnlineGamePlay = Lang.combine(Lang.getString("error_during_online_game"), " ", Lang.getString("error_no_network"));
            DialogController.INSTANCE.showError(errorDuringOnlineGamePlay, false);
        }
    }

    /**
     * Locks the board and start area and cancels the turn timeout before disposing the game, so no
     * input or timer can act on the ended match.
     */
    public void onUserLeftRoom() {
        AppLog.d(logTag, "OnlineGameScene onUserLeftRoom");
        BoardUtilsKt.setBoardLocked(true);
        BoardUtilsKt.setStartAreaLocked(true);
        logic.cancelTurnTimeout();
        logic.disposeGame();

        ServiceManager.getInstance().getNetLimitsManager().leaveRoom();
        // The end dialog shows the current scores in the opponent colour and offers two exits,
        // handled by the two static methods below.
        DialogController.INSTANCE.showGameEnd(logic.getScores(), Lang.getString("opponent_left_game"), Color.valueOf(Colors.OPPONENT_COLOR_NAME),
                OnlineGameScene::returnToMainMenu, OnlineGameScene::returnToMultiplayerMenu);
    }

    /**
     * Matches the dialog's callback type, so the Void argument is unused; it reports the
     * opponent's departure with the host flag, moves to the main menu, then shows the ad if
     * premium.
     */
    private static void returnToMainMenu(Void obj) {
        ServiceManager.getInstance().multiPlayerApi.reportOpponentLeft(GameSettings.getInstance().isMeCreatedRoom());
        SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
        if (ConsentChecks.INSTANCE.isPremium())
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
    }

    /**
     * Same steps as returnToMainMenu, but the destination is the online multiplayer menu.
     */
    private static void returnToMultiplayerMenu(Void obj) {
        ServiceManager.getInstance().multiPlayerApi.reportOpponentLeft(GameSettings.getInstance().isMeCreatedRoom());
        SceneManager.getInstance().changeScene(SceneManager.SceneType.ONLINE_MULTIPLAYER);
        if (ConsentChecks.INSTANCE.isPremium())
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
    }

}
