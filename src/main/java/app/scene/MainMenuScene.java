/*
 * Builds and runs the game's main menu. It has a centred column of main buttons, a settings panel
 * and a multiplayer panel that slide in from the sides, corner and bottom icons, and the flows
 * these start: single-player with optional sign-in, profile, shop, consent, rating and exit.
 * show() builds the tables in a fixed order, because later tables read positions and styles that
 * earlier builders compute. SceneManager's overlay type records which panel is in front and steers
 * the back key and the settings icon. Service callbacks that touch actors or change scenes are
 * posted to the main thread through Logger.INSTANCE.postToMain. Sign-in attempts share one
 * scheduled executor, a start counter and a timeout future.
 */
package app.scene;

import app.ads.ConsentChecks;
import app.ads.DialogController;
import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;

import app.checker.BoardLayout;
import app.checker.FontScaleRatios;

import app.constants.AnalyticsEvent;

import app.debug.AppLog;

import app.game.LastAction;
import app.game.PlayerMode;
import app.game.GameSettings;
import app.game.Lang;

import app.achievements.PlayerProfile;

import app.services.GoogleServicesResult;

import game.tiles.ColorRect;

import app.unlock.ContactsDialog;
import app.unlock.NetLimitDialog;
import app.unlock.OnlineAuthDialog;
import app.unlock.RateDialog;
import app.unlock.ShopDialog;

import app.platform.Logger;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Every actor is created in show() rather than in the constructor. The widget fields stay null
 * until then, so the public show/hide panel methods and onBackPressed depend on show() having run
 * first.
 */
public class MainMenuScene extends BaseScene {

    private TextButton onePlayerButton;
    private TextButton multiplayerButton;
    private TextButton moreGamesButton;
    private TextButton profileButton;
    private Image shareImage;
    private ImageButton settingsButton;
    /**
     * The single style that both the sound and music toggles use. applyLanguageChange replaces it
     * with fresh drawables when the text direction flips.
     */
    private ImageButton.ImageButtonStyle imageButtonStyle;
    private Image consentImage;
    private Image noAdsImage;
    private Image exitImage;
    private Image unlockImage;
    private Image rateAppImage;

    private Table multiplayerTable;
    private Table backgroundTable;
    private Table settingsTable;
    private Table logoTable;
    private Table mainTable;
    private TextButton.TextButtonStyle primaryButtonStyle;
    private TextButton.TextButtonStyle secondaryButtonStyle;

    /**
     * X that centres the main table. For example, with referenceWidth 480 and previewHeight 400
     * this is (480 - 400) / 2 = 40.
     */
    private float mainTableX;
    private float settingsTableX;
    /**
     * Copied from mainTableX in buildOnlineTable. It is the x that the main or multiplayer table
     * moves to when it becomes the front panel.
     */
    private float centredTableX;
    /**
     * Negative x that parks the main table off the left edge. With the numbers above it is -(480 *
     * 1.5 + 40 + 400) = -1160.
     */
    private float hiddenTableOffsetLeft;
    /**
     * Positive x that parks the settings table off the right edge. With the numbers above it is
     * 480 * 1.5 + 40 = 760.
     */
    private float settingsTableOffsetRight;
    /**
     * Mirror of hiddenTableOffsetLeft, so the multiplayer table waits off the right edge, at 1160
     * in the example.
     */
    private float multiplayerTableOffset;
    private TextButton localButton;
    private TextButton onlineButton;
    private Label languageLabel;
    private Label soundLabel;
    private Label musicLabel;
    private Label.LabelStyle labelStyle;
    private SelectBox<String> languageBox;
    private ImageButton soundToggleButton;
    private ImageButton musicToggleButton;
    private TextureRegion switchOffRegion;
    private TextureRegion switchOnRegion;
    private Image contactsImage;
    private ColorRect colorBar;

    /**
     * Counts exit requests from both the back key and the exit icon. It is incremented before each
     * request and passed to onExitRequested.
     */
    private int backPressCount = 0;
    /**
     * Set when a UMP consent request starts and cleared only when that request reports true. While
     * it is set, tapping the consent icon opens the CONSENT scene instead of requesting again.
     */
    private boolean consentRequested;
    private Timer consentTimer;
    /**
     * Once an exit has been started, this makes every later exit request do nothing. show() resets
     * it whenever the menu is shown again.
     */
    private boolean backKeyHandled;
    /**
     * A single worker thread used only to run sign-in timeouts. dispose shuts it down, so no
     * timeout can be scheduled after that.
     */
    private ScheduledExecutorService signInExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Incremented at every sign-in start from either the one-player or the profile flow, and reset
     * to 0 on a successful sign-in. The one-player flow attempts sign-in only while it is below 3,
     * and clears the service state first once it passes 2.
     */
    private int signInServicesStartCount = 0;
    /**
     * True between startSignInWithTimeout and cancelSignIn.
     */
    private boolean signingIn = false;
    /**
     * The most recent timeout scheduled on signInExecutor. Each new sign-in overwrites it, so only
     * the latest timeout can be cancelled.
     */
    private ScheduledFuture signInFuture;
    private TimerTask consentTimerTask;

    /**
     * Registers the scene under SceneType.MAIN_MENU. No widgets exist until show().
     */
    public MainMenuScene() {
        super(SceneManager.SceneType.MAIN_MENU);
    }

    /**
     * Rebuilds every actor each time the scene is shown. The stage draws them in the order they
     * are added: background, logo, main table, settings table, the colour bar over them, the
     * corner and bottom icons, and the multiplayer table last.
     */
    @Override
    public void show() {
        AppLog.logDebug("menu show");
        backgroundTable = createBackgroundTable();
        logoTable = buildLogoTable();
        // Must be built before the settings and online tables: both read mainTable.getY(), and
        // buildOnlineTable also needs hiddenTableOffsetLeft and mainTableX, which are set
        // here.
        mainTable = buildMainTable();
        settingsTable = buildSettingsTable();

        // The bar spans the full reference width. Its height is rowGap + actionRow, for example 40
        // + 64 = 104, and its colour is the theme background. It is added after the settings
        // table, so it draws above the sliding panels.
        float x = BoardLayout.getInstance().pieceOffset;
        float width = BoardLayout.referenceWidth;
        float height = BoardLayout.getInstance().rowGap + BoardLayout.getInstance().actionRow;

        colorBar = new ColorRect(0, x, width, height, theme.getBackgroundColor());
        stage.addActor(backgroundTable);
        stage.addActor(logoTable);
        stage.addActor(mainTable);
        stage.addActor(settingsTable);
        stage.addActor(colorBar);

        buildSettingsIcons();
        // Built last because it reuses the offsets computed by buildMainTable and the
        // button styles created there.
        multiplayerTable = buildOnlineTable();
        stage.addActor(multiplayerTable);
        // Re-arms exit handling for this visit to the menu. Without this reset, an exit started
        // earlier would block every later one.
        backKeyHandled = false;
    }

    /**
     * buildSettingsTable and applyLanguageChange scale the theme's shared secondary font to
     * captionRatio through the language box style. Resetting it to 1 keeps other scenes that use
     * the same font at their normal size.
     */
    @Override
    public void hide() {
        AppLog.logDebug("MAIN MENU HIDE");
        theme.getSecondaryFont().getData().setScale(1f);
    }

    /**
     * The pending sign-in timeout is cancelled before the executor is shut down. shutdownNow also
     * drops any queued task, and cancelling consentTimer stops a pending re-enable of the consent
     * icon.
     */
    @Override
    public void dispose() {
        AppLog.logDebug("MainMenu dispose");
        super.dispose();
        cancelScheduledSignIn();
        signInExecutor.shutdownNow();
        if (consentTimer != null) {
            consentTimer.cancel();
        }
    }

    /**
     * Handled in priority order. An open settings panel closes first, then an open multiplayer
     * panel. With neither open, the key is ignored while the last action is a full-screen ad;
     * otherwise it counts as an exit request.
     */
    @Override
    public void onBackPressed() {
        AppLog.logDebug("MainMenu onBackKeyPressed lastAction = " + GameSettings.getInstance().getLastAction());
        if (SceneManager.getInstance().getOverlayType() == SceneManager.OverlayType.SETTINGS) {
            hideSettingsMenu();
            // The image button toggles its checked state on every click. Closing the panel by back
            // key would otherwise leave it showing the checked cancel icon.
            settingsButton.setChecked(false);
        } else if (SceneManager.getInstance().getOverlayType() == SceneManager.OverlayType.MULTIPLAYER_MENU) {
            hideMultiplayerMenu();
        } else {
            if (GameSettings.getInstance().getLastAction() == LastAction.AD_FULLSCREEN_SHOWING) {
                return;
            } else {
                onExitRequested(++backPressCount);
            }
        }
    }


    /**
     * Builds the bottom-left and bottom-right settings and exit icons, then the unlock and rate
     * icons. It ends with layoutBottomIcons, which centres the latter two vertically on the
     * settings icon's position set here, so the positioning must come first.
     */
    private void buildSettingsIcons() {
        // Settings Button
        TextureRegion styleUp = ResourcesManager.getInstance().getMenuPrefs();
        TextureRegionDrawable iconUp = new TextureRegionDrawable(styleUp);

        TextureRegion styleDown = ResourcesManager.getInstance().getMenuCancel();
        TextureRegionDrawable iconDown = new TextureRegionDrawable(styleDown);

        TextureRegion styleChecked = ResourcesManager.getInstance().getMenuCancel();
        TextureRegionDrawable iconChecked = new TextureRegionDrawable(styleChecked);

        // Shows the prefs icon when up and the cancel icon when pressed or checked. Because the
        // button's own toggle follows each click, the cancel icon stays while the settings panel
        // is open.
        settingsButton = new ImageButton(iconUp, iconDown, iconChecked);
        settingsButton.setSize(BoardLayout.getInstance().actionRow, BoardLayout.getInstance().actionRow);
        settingsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                AppLog.logDebug("menu clicked imgBtnSettings subScene = " + SceneManager.getInstance().getOverlayType());
                SoundManager.getInstance().playClickSound();
                // A short pop, scaling to 1.15 over 0.05 s and back to 1 over 0.05 s. The same
                // pattern, mostly at 1.1, is used on every control in this scene.
                settingsButton.addAction(Actions.sequence(Actions.scaleTo(1.15f, 1.15f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));

                // The choice rests on the overlay type, not on the button's checked state. A panel
                // closed by another route still gets the correct toggle here.
                if (SceneManager.getInstance().getOverlayType() == SceneManager.OverlayType.SETTINGS) {
                    hideSettingsMenu();
                } else {
                    ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MENU_IC_PREFS);
                    showSettingsMenu();

                }
            }
        });
        // Both corner icons take their alpha from the layout value ratioSeven.
        settingsButton.getColor().a = BoardLayout.getInstance().ratioSeven;


        // Exit Button
        TextureRegion styleExit = ResourcesManager.getInstance().getMenuExit();
        exitImage = new Image(styleExit);
        exitImage.setSize(BoardLayout.getInstance().actionRow, BoardLayout.getInstance().actionRow);
        exitImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                AppLog.logDebug("menu clicked imgBtnExit");
                SoundManager.getInstance().playClickSound();
                exitImage.addAction(Actions.sequence(Actions.scaleTo(1.15f, 1.15f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                // Shares the back-key exit path. Unlike onBackPressed, it does not check whether a
                // full-screen ad is showing.
                backPressCount++;
                onExitRequested(backPressCount);
            }
        });
        exitImage.getColor().a = BoardLayout.getInstance().ratioSeven;

        ///////////// UNLOCK BUTTON //////////////////
        TextureRegion styleUnlock;
        float unlockScale;
        // Under strong parental-control moderation the alternate cart icon is drawn at 0.85 of
        // sideBarMargin; otherwise the unlock icon is drawn at 0.7. For example, with
        // sideBarMargin 80 the size is 68 or 56.
        if (ServiceManager.getInstance().getGeneralConfigManager().getAppSettings().isParentalControlStrongModeration()) {
            styleUnlock = ResourcesManager.getInstance().menuCartIconAlt;
            unlockScale = 0.85f;
        } else {
            styleUnlock = ResourcesManager.getInstance().menuIcUnlock;
            unlockScale = 0.7f;
        }

        unlockImage = new Image(styleUnlock);
        unlockImage.setSize(BoardLayout.sideBarMargin * unlockScale, BoardLayout.sideBarMargin * unlockScale);
        // touchDown is overridden instead of clicked, so the action runs on press rather than
        // release. Returning true keeps the rest of the touch with this listener.
        unlockImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                unlockImage.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MENU_IC_UNLOCK);
                // false means the SETTINGS overlay is not restored after the shop closes, since
                // this icon sits on the main screen.
                checkParentalControl(false);
                return true;
            }
        });


        ///////////// RATE BUTTON ///////////////
        TextureRegion styleRating = ResourcesManager.getInstance().menuStarLove;
        rateAppImage = new Image(styleRating);
        rateAppImage.setSize(BoardLayout.sideBarMargin * 0.8f, BoardLayout.sideBarMargin * 0.8f);
        rateAppImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                rateAppImage.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MENU_IC_RATE);
                // The rate dialog opens only while the rate-limits manager is enabled. Its decline
                // callback logs the event and lays out the bottom icons again, which re-reads both
                // ConsentChecks flags.
                if (ServiceManager.getInstance().getRateLimitsManager().isEnabled()) {
                    new RateDialog().show(stage, v -> {
                        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_MENU);
                        onRateDeclinedInMenu();
                    });
                }
                return true;
            }
        });

        // Right-to-left languages swap the corners, putting exit on the left and settings on the
        // right. With referenceWidth 480, actionRow 64 and labelHeight 24, the right-hand icon
        // sits at x = 480 - 64 - 24 = 392.
        if (Lang.isCurrentRtl()) {
            exitImage.setPosition(BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
            settingsButton.setPosition(BoardLayout.referenceWidth -
                    BoardLayout.getInstance().actionRow - BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
        } else {
            settingsButton.setPosition(BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
            exitImage.setPosition(BoardLayout.referenceWidth -
                    BoardLayout.getInstance().actionRow - BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
        }
        stage.addActor(settingsButton);
        stage.addActor(exitImage);
        layoutBottomIcons();
    }

    /**
     * A full-parent table that pins the logo to the top centre, below a top padding of leftInset.
     */
    private Table buildLogoTable() {
        Table table = new Table();
        table.setFillParent(true);
        table.center().top().padTop(BoardLayout.getInstance().leftInset);
        Image logoImage = new Image(ResourcesManager.getInstance().getMenuLogo());
        logoImage.setHeight(BoardLayout.getInstance().secondaryWidth);
        table.add(logoImage);
        return table;
    }

    /**
     * Sets mainTableX and hiddenTableOffsetLeft, and creates the primary and secondary button
     * styles. buildOnlineTable and applyLanguageChange reuse these fields later.
     */
    private Table buildMainTable() {
        mainTableX = (BoardLayout.referenceWidth - BoardLayout.previewHeight) / 2;
        hiddenTableOffsetLeft = -(BoardLayout.referenceWidth * 1.5f + mainTableX + BoardLayout.previewHeight);

        Table table = new Table();
        table.setTransform(true);
        // The table's width is previewHeight and its height is previewWidth, and the settings and
        // multiplayer tables use the same size. Keeping all three the same lets them swap places.
        table.setSize(BoardLayout.previewHeight, BoardLayout.previewWidth);
        table.setX(mainTableX);
        // Centres the table vertically, then lowers it by marginSmall. For example, with
        // referenceHeight 800, previewWidth 400 and marginSmall 20 the result is 400 - 200 - 20 =
        // 180. The other two panels copy this y.
        table.setY(BoardLayout.referenceHeight / 2 - BoardLayout.previewWidth / 2 - BoardLayout.getInstance().marginSmall);
        table.align(Align.center);

        Color color = Color.valueOf(theme.textColorPrimary);
        Color colorPressed = Color.valueOf(theme.textColorPressed);

        // Primary text colour for the two main actions and secondary colour for profile and more
        // games. Both styles use the theme's pressed colour while a button is held down.
        primaryButtonStyle = new TextButton.TextButtonStyle();
        primaryButtonStyle.font = theme.getMainFont();
        primaryButtonStyle.fontColor = color;
        primaryButtonStyle.downFontColor = colorPressed;

        Color colorSecondary = Color.valueOf(theme.textColorSecondary);

        secondaryButtonStyle = new TextButton.TextButtonStyle();
        secondaryButtonStyle.font = theme.getMainFont();
        secondaryButtonStyle.fontColor = colorSecondary;
        secondaryButtonStyle.downFontColor = Color.valueOf(theme.textColorPressed);

        onePlayerButton = new TextButton(Lang.getString("menu_one_player"), primaryButtonStyle);
        onePlayerButton.getLabel().setFontScale(FontScaleRatios.heading1Ratio);
        // The origin comes from the size the button has straight after construction, which is its
        // preferred size. The pop scale therefore grows about the text's centre.
        onePlayerButton.setOrigin(onePlayerButton.getWidth() / 2, onePlayerButton.getHeight() / 2);
        // A scene2d group renders its scale only when transform is enabled. Without this, the
        // scale actions in the listener would have no visible effect.
        onePlayerButton.setTransform(true);
        onePlayerButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("menu clicked One Player");
                SoundManager.getInstance().playClickSound();
                onePlayerButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                // Asynchronous: this checks the network first, and the scene change happens later
                // in a callback.
                openOnePlayer();
                return true;
            }
        });

        multiplayerButton = new TextButton(Lang.getString("menu_multiplayer"), primaryButtonStyle);
        multiplayerButton.getLabel().setFontScale(FontScaleRatios.heading2Ratio);
        multiplayerButton.setOrigin(multiplayerButton.getWidth() / 2, multiplayerButton.getHeight() / 2);
        multiplayerButton.setTransform(true);
        multiplayerButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("clicked Multi Player");
                SoundManager.getInstance().playClickSound();
                multiplayerButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                showMultiplayerMenu();
                return true;
            }
        });

        profileButton = new TextButton(Lang.getString("my_profile"), secondaryButtonStyle);
        profileButton.getLabel().setFontScale(FontScaleRatios.heading3Ratio);
        profileButton.setOrigin(profileButton.getWidth() / 2, profileButton.getHeight() / 2);
        profileButton.setTransform(true);
        profileButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("menu clicked My Profile");
                SoundManager.getInstance().playClickSound();
                profileButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                openProfile();
                return true;
            }
        });

        moreGamesButton = new TextButton(Lang.getString("more_games"), secondaryButtonStyle);
        moreGamesButton.getLabel().setFontScale(FontScaleRatios.heading4Ratio);
        moreGamesButton.setOrigin(moreGamesButton.getWidth() / 2, moreGamesButton.getHeight() / 2);
        moreGamesButton.setTransform(true);
        moreGamesButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("menu clicked More Games");
                SoundManager.getInstance().playClickSound();
                moreGamesButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.openMoreGames();
                return true;
            }
        });
        // One Player fills the column width. Each later button is spaced one columnGap below the
        // one above.
        table.add(onePlayerButton).fillX();
        table.row();
        table.add(multiplayerButton).padTop(BoardLayout.getInstance().columnGap);
        table.row();
        table.add(profileButton).padTop(BoardLayout.getInstance().columnGap);
        table.row();
        table.add(moreGamesButton).padTop(BoardLayout.getInstance().columnGap);
        return table;
    }

    /**
     * Starts off the right edge at multiplayerTableOffset, at the main table's y. It reuses
     * primaryButtonStyle, so buildMainTable must have run first.
     */
    private Table buildOnlineTable() {
        centredTableX = mainTableX;
        multiplayerTableOffset = Math.abs(hiddenTableOffsetLeft);
        Table table = new Table();
        table.setTransform(true);
        table.setSize(BoardLayout.previewHeight, BoardLayout.previewWidth);
        table.setX(multiplayerTableOffset);
        table.setY(mainTable.getY());
        table.align(Align.center);
        onlineButton = new TextButton(Lang.getString("online"), primaryButtonStyle);
        onlineButton.getLabel().setFontScale(FontScaleRatios.heading5Ratio);
        onlineButton.setOrigin(onlineButton.getWidth() / 2, onlineButton.getHeight() / 2);
        onlineButton.setTransform(true);
        onlineButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("menu clicked Online");
                SoundManager.getInstance().playClickSound();
                onlineButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                openOnlineGame();
                return true;
            }
        });

        localButton = new TextButton(Lang.getString("local"), primaryButtonStyle);
        localButton.getLabel().setFontScale(FontScaleRatios.heading5Ratio);
        localButton.setOrigin(localButton.getWidth() / 2, localButton.getHeight() / 2);
        localButton.setTransform(true);
        localButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("clicked Multi Player");
                SoundManager.getInstance().playClickSound();
                localButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                // Clears the overlay before leaving, so the menu does not come back with the
                // multiplayer panel still recorded as in front. The first game goes through HOW_TO
                // while isShowFirstHowTo is set.
                SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.NONE);

                GameSettings.getInstance().setPlayerModeValue(PlayerMode.MULTI_PLAYER);
                if (GameSettings.getInstance().isShowFirstHowTo()) {
                    SceneManager.getInstance().changeScene(SceneManager.SceneType.HOW_TO);
                } else {
                    SceneManager.getInstance().changeScene(SceneManager.SceneType.PRE_GAME);
                }

                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MULTIPLAYER_LOCAL);
                return true;
            }
        });
        table.add(onlineButton).fillX();
        table.row();
        // The local button sits two columnGaps below the online button.
        table.add(localButton).padTop(BoardLayout.getInstance().columnGap * 2);

        table.row();
        return table;
    }

    /**
     * Builds the settings panel off the right edge. It has rows for language, sound and music and
     * then an icon row, with each row's order mirrored for right-to-left languages.
     * applyLanguageChange repeats this row layout when the direction flips, so the two must be
     * kept in step.
     */
    private Table buildSettingsTable() {
        settingsTableX = (BoardLayout.referenceWidth - BoardLayout.previewHeight) / 2;
        settingsTableOffsetRight = BoardLayout.referenceWidth * 1.5f + settingsTableX;

        float tableWidth = BoardLayout.previewHeight;
        // The icon row holds 4 icons when isNotIran() is true, including no-ads, and 3 otherwise.
        // Each icon cell is capped at tableWidth / panes, for example 400 / 4 = 100.
        int panes = ConsentChecks.INSTANCE.isNotIran() ? 4 : 3;
        Table table = new Table();
        table.setTransform(true);
        table.setSize(BoardLayout.previewHeight, BoardLayout.previewWidth);
        table.setX(settingsTableOffsetRight);
        table.setY(mainTable.getY());
        table.align(Align.center);


        // A 1x1 pixmap filled with the settings tint, which the background drawable stretches over
        // the whole panel. Blending.None writes the colour, alpha included, as given rather than
        // blending it onto the empty pixel.
        Pixmap backgroundPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        backgroundPixmap.setColor(theme.getSettingsTint());
        backgroundPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        backgroundPixmap.setBlending(Pixmap.Blending.None);
        backgroundPixmap.fill();
        backgroundPixmap.fillRectangle(0, 0, backgroundPixmap.getWidth(), backgroundPixmap.getHeight());
        Texture bgTexData = new Texture(backgroundPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion textureRegion =
                new TextureRegion(bgTexData);

        TextureRegionDrawable drawable = new TextureRegionDrawable(textureRegion);
        // The Texture constructor has already uploaded the pixel data, so the pixmap can be freed
        // here while the texture stays in use.
        backgroundPixmap.dispose();
        table.setBackground(drawable);

        labelStyle = new Label.LabelStyle();
        labelStyle.font = theme.getSecondaryFont();
        labelStyle.fontColor = Color.valueOf(theme.labelColor);
        languageLabel = new Label(Lang.combine(Lang.getString("lang"), " :"), labelStyle);
        languageLabel.setFontScale(FontScaleRatios.heading6Ratio);
        languageLabel.setOrigin(Align.center);

        Skin skin = ResourcesManager.getInstance().getSkin();
        languageBox = new SelectBox<>(skin, "default");

        languageBox.setSize(BoardLayout.footerHeight, BoardLayout.dotSize);
        languageBox.getStyle().font = theme.getSecondaryFont();
        // setScale changes the shared font's data, not a copy. That is why hide() scales the
        // secondary font back to 1.
        languageBox.getStyle().font.getData().setScale(FontScaleRatios.captionRatio);
        languageBox.getStyle().listStyle.font.getData().setScale(FontScaleRatios.captionRatio);
        // Language codes are refreshed before the list is read. items is filled index for index
        // from languages, and the listener relies on that order when it maps getSelectedIndex back
        // to a Language.
        Lang.updateLangCodes();
        Lang.Language[] languages = Lang.getAvailableLanguages();
        String[] items = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            items[i] = languages[i].getDisplayName();
        }
        languageBox.setItems(items);
        languageBox.getStyle().font = theme.getSecondaryFont();
        // The initial selection is set before the listener is attached, so it does not run the
        // language-change handler.
        languageBox.setSelected(Lang.getLanguage().getDisplayName());

        // Reacts to touch-down events, matched by the event's string form ignoring case, and to
        // change events. It acts only when the selected name is not already the current language,
        // so repeated events for the same choice do nothing. Resources are reloaded before
        // applyLanguageChange when Lang.isIncompatible says the new language needs it.
        languageBox.addListener(new EventListener() {
            @Override
            public boolean handle(Event event) {
                AppLog.logDebug("MenuScene LANG changed event = " + event.toString());
                if (event.toString().toLowerCase().equalsIgnoreCase(InputEvent.Type.touchDown.toString()) ||
                        event instanceof ChangeListener.ChangeEvent) {
                    AppLog.logDebug("MenuScene LANG changed handle touchDown");
                    ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PREFS_LANG);
                    String item = languageBox.getSelected();
                    if (item != null && !Lang.isLanguage(item)) {
                        Lang.Language previous = Lang.getLanguage();
                        Lang.Language current = Lang.getAvailableLanguages()[languageBox.getSelectedIndex()];
                        boolean reloadResources = Lang.isIncompatible(current);
                        Lang.setLanguage(current);
                        if (reloadResources) {
                            ResourcesManager.getInstance().reloadOnLanguageChange();
                        }
                        // Passes whether the old and new languages are right-to-left, so the
                        // settings panel is rebuilt only when the direction actually flips.
                        applyLanguageChange(Lang.isRtl(previous), Lang.isRtl(current));
                    }
                    return true;
                }
                return false;
            }
        });

        // Each half of a row is capped at half the table width. Every widget spans 2 columns, so
        // each row lines up with the 4-column icon row below.
        if (Lang.isCurrentRtl()) {
            table.add(languageBox).left().colspan(2).maxWidth(tableWidth / 2).padLeft(8.0f);
            table.add(languageLabel).right().maxWidth(tableWidth / 2).padRight(8.0f).colspan(2).row();
        } else {
            table.add(languageLabel).left().maxWidth(tableWidth / 2).padLeft(8.0f).colspan(2);
            table.add(languageBox).right().colspan(2).maxWidth(tableWidth / 2).padRight(8.0f).row();
        }

        switchOffRegion = ResourcesManager.getInstance().classicSwitchOff;
        switchOnRegion = ResourcesManager.getInstance().classicSwitchOn;

        // flip changes the shared regions from ResourcesManager in place. applyLanguageChange
        // therefore checks isFlipX before flipping them again.
        if (Lang.isCurrentRtl()) {
            switchOffRegion.flip(true, false);
            switchOnRegion.flip(true, false);
        }

        // The button shows the up drawable when off and the checked drawable when on, so its
        // checked state is the setting's value.
        imageButtonStyle = new ImageButton.ImageButtonStyle();
        imageButtonStyle.up = new TextureRegionDrawable(switchOffRegion);
        imageButtonStyle.checked = new TextureRegionDrawable(switchOnRegion);

        soundLabel = new Label(Lang.combine(Lang.getString("sound"), " :"), labelStyle);
        soundLabel.setFontScale(FontScaleRatios.heading6Ratio);
        soundToggleButton = new ImageButton(imageButtonStyle);
        soundToggleButton.setSize(BoardLayout.sideBarWidth, BoardLayout.sideBarGap);
        soundToggleButton.setOrigin(Align.center);
        soundToggleButton.setTransform(true);

        // The listener is attached before setChecked below. When sound is on, the initial
        // setChecked(true) raises a change event too, which plays the click and calls setSoundOn
        // with the value it already holds.
        soundToggleButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                soundToggleButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                SoundManager.getInstance().playClickSound();
                SoundManager.getInstance().setSoundOn(soundToggleButton.isChecked());
            }
        });
        soundToggleButton.setChecked(SoundManager.getInstance().isSoundOn());

        if (Lang.isCurrentRtl()) {
            // Width and height are pinned to the size set above, so the cell does not stretch the
            // switch.
            table.add(soundToggleButton).padTop(BoardLayout.getInstance().columnGap).width(soundToggleButton.getWidth()).height(soundToggleButton.getHeight()).colspan(2).center().padLeft(8.0f)
                    .maxWidth(tableWidth / 2);
            table.add(soundLabel).padTop(BoardLayout.getInstance().columnGap).right().padRight(8.0f).maxWidth(tableWidth / 2).colspan(2).row();

        } else {
            table.add(soundLabel).padTop(BoardLayout.getInstance().columnGap).left().padLeft(8.0f).maxWidth(tableWidth / 2).colspan(2);
            table.add(soundToggleButton).padTop(BoardLayout.getInstance().columnGap).width(soundToggleButton.getWidth()).height(soundToggleButton.getHeight()).colspan(2).center().padRight(8.0f)
                    .maxWidth(tableWidth / 2).row();
        }

        musicLabel = new Label(Lang.combine(Lang.getString("music"), " :"), labelStyle);
        musicLabel.setFontScale(FontScaleRatios.heading6Ratio);

        musicToggleButton = new ImageButton(imageButtonStyle);
        musicToggleButton.setSize(BoardLayout.sideBarWidth, BoardLayout.sideBarGap);
        musicToggleButton.setOrigin(Align.center);
        musicToggleButton.setTransform(true);

        musicToggleButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                musicToggleButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                SoundManager.getInstance().playClickSound();
                SoundManager.getInstance().setMusicOn(musicToggleButton.isChecked());
            }
        });
        musicToggleButton.setChecked(SoundManager.getInstance().isMusicOn());

        if (Lang.isCurrentRtl()) {
            table.add(musicToggleButton).width(musicToggleButton.getWidth()).height(musicToggleButton.getHeight())
                    .padTop(BoardLayout.getInstance().columnGap).colspan(2).center()
                    .padLeft(8.0f).maxWidth(tableWidth / 2);
            table.add(musicLabel).padTop(BoardLayout.getInstance().columnGap).right().padRight(8.0f).maxWidth(tableWidth / 2).colspan(2).row();
        } else {
            table.add(musicLabel).padTop(BoardLayout.getInstance().columnGap).left().padLeft(8.0f).maxWidth(tableWidth / 2).colspan(2);
            table.add(musicToggleButton).width(musicToggleButton.getWidth()).height(musicToggleButton.getHeight())
                    .padTop(BoardLayout.getInstance().columnGap).colspan(2).center()
                    .padRight(8.0f).maxWidth(tableWidth / 2).row();
        }
        TextureRegion markerEmail = ResourcesManager.getInstance().menuEmailIcon;
        contactsImage = new Image(markerEmail);
        contactsImage.setSize(BoardLayout.sideBarMargin, BoardLayout.sideBarMargin);
        contactsImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                contactsImage.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));

                // When the contacts dialog returns, its callback records SETTINGS as the overlay
                // again, so the back key and settings icon treat the panel as open.
                new ContactsDialog().show(stage,
                        params -> SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.SETTINGS));
                return true;
            }
        });

        //////////// NO ADS BUTTON //////////////////
        TextureRegion markerNoAds = ResourcesManager.getInstance().menuCartIcon;
        noAdsImage = new Image(markerNoAds);
        noAdsImage.setSize(BoardLayout.sideBarMargin, BoardLayout.sideBarMargin);
        noAdsImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                noAdsImage.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PREFS_IC_NO_ADS);
                checkParentalControl(true);
                return true;
            }
        });
        // Touchable only when isNotIran() is true, which is also the only case where the icon is
        // added to the row.
        noAdsImage.setTouchable(ConsentChecks.INSTANCE.isNotIran() ? Touchable.enabled : Touchable.disabled);

        ///////////// SHARE BUTTON /////////////////
        TextureRegion markerShare = ResourcesManager.getInstance().icXoShare;
        shareImage = new Image(markerShare);
        shareImage.setSize(BoardLayout.sideBarMargin, BoardLayout.sideBarMargin);
        shareImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                shareImage.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PREFS_IC_SHARE);
                ServiceManager.getInstance().serviceApi.shareApp(null);
                return true;
            }
        });

        ///////////// CONSENT BUTTON ///////////////
        TextureRegion consentRegion = ResourcesManager.getInstance().icGdpr;
        consentImage = new Image(consentRegion);
        consentImage.setSize(BoardLayout.sideBarMargin, BoardLayout.sideBarMargin);

        consentImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                consentImage.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));
                onConsentClicked();
                return true;
            }
        });

        // The icon order is reversed for right-to-left languages. Inner icons get 30 units of
        // spacing. When no-ads is left out, a table-level pad takes the place of that cell's side
        // padding.
        if (Lang.isCurrentRtl()) {
            table.add(consentImage).center().width(consentImage.getWidth()).height(consentImage.getHeight())
                    .maxWidth(tableWidth / panes).uniformX()
                    .padTop(BoardLayout.getInstance().columnGap * 1.5f).padLeft(8.0f);
            table.add(contactsImage).center().width(contactsImage.getWidth()).height(contactsImage.getHeight())
                    .maxWidth(tableWidth / panes).uniformX()
                    .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);
            table.add(shareImage).center().width(shareImage.getWidth()).height(shareImage.getHeight())
                    .maxWidth(tableWidth / panes).uniformX()
                    .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);
            if (ConsentChecks.INSTANCE.isNotIran()) {
                table.add(noAdsImage).center().width(noAdsImage.getWidth()).height(noAdsImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .padTop(BoardLayout.getInstance().columnGap * 1.5f).padRight(8.0f).row();
            } else {
                table.padRight(8.0f).row();
            }

        } else {
            if (ConsentChecks.INSTANCE.isNotIran()) {
                table.add(noAdsImage).center().width(noAdsImage.getWidth()).height(noAdsImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .padTop(BoardLayout.getInstance().columnGap * 1.5f).padLeft(8.0f);
            } else {
                table.padLeft(8.0f);
            }

            table.add(shareImage).center().width(shareImage.getWidth()).height(shareImage.getHeight())
                    .maxWidth(tableWidth / panes).uniformX()
                    .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);
            table.add(contactsImage).center().width(contactsImage.getWidth()).height(contactsImage.getHeight())
                    .maxWidth(tableWidth / panes).uniformX()
                    .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);
            table.add(consentImage).center().width(consentImage.getWidth()).height(consentImage.getHeight())
                    .maxWidth(tableWidth / panes).uniformX()
                    .padTop(BoardLayout.getInstance().columnGap * 1.5f).padRight(8.0f).row();
        }
        // Forces layout now, so the cells have positions before the panel first slides in.
        table.layout();
        return table;

    }

    private void onRateDeclinedInMenu() {
        layoutBottomIcons();
    }

    /**
     * Removes both icons and adds back only those allowed by the two ConsentChecks flags, so it
     * can run again after any change. The icons are centred on the settings icon vertically: with
     * y 24, height 64 and icon size 56, y = 24 + (64 - 56) / 2 = 28. Side by side with
     * referenceWidth 480 and columnWidth 40, unlock sits at 240 - 56 - 20 = 164 and rate at 260.
     */
    private void layoutBottomIcons() {

        boolean showUnlockButton = ConsentChecks.INSTANCE.isNotIran();
        boolean showRateButton = ConsentChecks.INSTANCE.isRemoteAllowed();
        AppLog.logDebug("MainMenu showBottomAdditionalIcControls" +
                " isShowUnlock=" + showUnlockButton +
                ", isShowRate=" + showRateButton);

        unlockImage.remove();
        rateAppImage.remove();

        if (showUnlockButton && showRateButton) {

            unlockImage.setY(settingsButton.getY() + (settingsButton.getHeight() - unlockImage.getHeight()) / 2.0f);
            unlockImage.setX(BoardLayout.referenceWidth / 2.0f - unlockImage.getWidth() - BoardLayout.columnWidth / 2);

            rateAppImage.setY(unlockImage.getY());
            rateAppImage.setX(BoardLayout.referenceWidth / 2.0f + BoardLayout.columnWidth / 2);
            stage.addActor(unlockImage);
            stage.addActor(rateAppImage);

        } else if (showUnlockButton && !showRateButton) {

            unlockImage.setY(settingsButton.getY() + (settingsButton.getHeight() - unlockImage.getHeight()) / 2.0f);
            unlockImage.setX(BoardLayout.referenceWidth / 2.0f - unlockImage.getWidth() / 2.0f);

            stage.addActor(unlockImage);
        } else if (!showUnlockButton && showRateButton) {

            rateAppImage.setY(settingsButton.getY() + (settingsButton.getHeight() - rateAppImage.getHeight()) / 2.0f);
            rateAppImage.setX(BoardLayout.referenceWidth / 2.0f - rateAppImage.getWidth() / 2.0f);

            stage.addActor(rateAppImage);
        }
    }

    /**
     * Records the overlay first, then slides the main table out to the left and the multiplayer
     * table in to the centre over 1 s with elastic easing. Both tables keep their y.
     */
    public void showMultiplayerMenu() {
        SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.MULTIPLAYER_MENU);
        mainTable.addAction(Actions.moveTo(hiddenTableOffsetLeft, mainTable.getY(), 1f, Interpolation.elasticOut));
        multiplayerTable.addAction(Actions.moveTo(centredTableX, multiplayerTable.getY(), 1f, Interpolation.elasticOut));
    }

    /**
     * Reads the current overlay to choose which panel to push off-screen, so the new overlay is
     * set only at the end. When the multiplayer panel was in front, the main table is already
     * parked on the left.
     */
    public void showSettingsMenu() {
        if (SceneManager.getInstance().getOverlayType() == SceneManager.OverlayType.MULTIPLAYER_MENU) {
            multiplayerTable.addAction(Actions.moveTo(multiplayerTableOffset, multiplayerTable.getY(), 1f, Interpolation.elasticOut));
        } else {
            mainTable.addAction(Actions.moveTo(hiddenTableOffsetLeft, mainTable.getY(), 1f, Interpolation.elasticOut));
        }
        settingsTable.addAction(Actions.moveTo(settingsTableX, settingsTable.getY(), 1f, Interpolation.elasticOut));
        SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.SETTINGS);
    }

    /**
     * The reverse of showMultiplayerMenu, returning the overlay to NONE.
     */
    public void hideMultiplayerMenu() {
        SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.NONE);
        multiplayerTable.addAction(Actions.moveTo(multiplayerTableOffset, multiplayerTable.getY(), 1f, Interpolation.elasticOut));
        mainTable.addAction(Actions.moveTo(centredTableX, mainTable.getY(), 1f, Interpolation.elasticOut));
    }

    public void hideSettingsMenu() {
        SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.NONE);
        settingsTable.addAction(Actions.moveTo(settingsTableOffsetRight, settingsTable.getY(), 1f, Interpolation.elasticOut));
        // mainTableX equals centredTableX, so this returns the main table to the same
        // centred spot as hideMultiplayerMenu.
        mainTable.addAction(Actions.moveTo(mainTableX, mainTable.getY(), 1f, Interpolation.elasticOut));
    }


    /**
     * Refreshes the layout metrics and reapplies the theme fonts to every shared style. Widgets
     * are restyled with setStyle so they pick up the new fonts, and all texts are reset with their
     * scales, since new text and fonts reset a label's measurements. The settings panel and corner
     * icons are rebuilt only when the direction flips. The no-ads touchability and bottom icons
     * are refreshed every time.
     */
    private void applyLanguageChange(boolean isRtlPrevious, boolean isRtlCurrent) {
        BoardLayout.getInstance().refreshLayout();

        primaryButtonStyle.font = theme.getMainFont();
        secondaryButtonStyle.font = theme.getMainFont();
        labelStyle.font = theme.getSecondaryFont();
        languageBox.getStyle().font = theme.getSecondaryFont();
        languageBox.getStyle().listStyle.font = theme.getSecondaryFont();
        languageBox.getStyle().font.getData().setScale(FontScaleRatios.captionRatio);
        languageBox.getStyle().listStyle.font.getData().setScale(FontScaleRatios.captionRatio);

        onePlayerButton.setStyle(primaryButtonStyle);
        multiplayerButton.setStyle(primaryButtonStyle);
        profileButton.setStyle(secondaryButtonStyle);
        moreGamesButton.setStyle(secondaryButtonStyle);


        languageLabel.setStyle(labelStyle);
        soundLabel.setStyle(labelStyle);
        musicLabel.setStyle(labelStyle);
        onlineButton.setStyle(primaryButtonStyle);
        localButton.setStyle(primaryButtonStyle);
        AppLog.logDebug("AgeScene onLangChanged");
        languageLabel.setText(Lang.combine(Lang.getString("lang"), " :"));
        languageLabel.setFontScale(FontScaleRatios.heading6Ratio);
        soundLabel.setText(Lang.combine(Lang.getString("sound"), " :"));
        soundLabel.setFontScale(FontScaleRatios.heading6Ratio);
        musicLabel.setText(Lang.combine(Lang.getString("music"), " :"));
        musicLabel.setFontScale(FontScaleRatios.heading6Ratio);
        onePlayerButton.setText(Lang.getString("menu_one_player"));
        onePlayerButton.getLabel().setFontScale(FontScaleRatios.heading1Ratio);
        multiplayerButton.setText(Lang.getString("menu_multiplayer"));
        multiplayerButton.getLabel().setFontScale(FontScaleRatios.heading2Ratio);
        profileButton.setText(Lang.getString("my_profile"));
        profileButton.getLabel().setFontScale(FontScaleRatios.heading3Ratio);
        moreGamesButton.setText(Lang.getString("more_games"));
        moreGamesButton.getLabel().setFontScale(FontScaleRatios.heading4Ratio);
        onlineButton.setText(Lang.getString("online"));
        onlineButton.getLabel().setFontScale(FontScaleRatios.heading5Ratio);
        localButton.setText(Lang.getString("local"));
        localButton.getLabel().setFontScale(FontScaleRatios.heading5Ratio);

        // Lays the panel out with the new texts, then marks it for another pass on the next frame.
        settingsTable.layout();
        settingsTable.invalidate();
        int panes = ConsentChecks.INSTANCE.isNotIran() ? 4 : 3;

        if (isRtlPrevious != isRtlCurrent) {
            AppLog.logDebug("MAIN MENU CHANGE RTL LTR UI");
            // Removes every cell and child, then re-adds the same widget objects in the mirrored
            // order. The widgets keep their listeners and checked states.
            settingsTable.clear();
            float tableWidth = BoardLayout.previewHeight;

            if (Lang.isCurrentRtl()) {
                settingsTable.add(languageBox).left().colspan(2).maxWidth(tableWidth / 2).padLeft(8.0f);
                settingsTable.add(languageLabel).right().maxWidth(tableWidth / 2).padRight(8.0f).colspan(2).row();
            } else {
                settingsTable.add(languageLabel).left().maxWidth(tableWidth / 2).padLeft(8.0f).colspan(2);
                settingsTable.add(languageBox).right().colspan(2).maxWidth(tableWidth / 2).padRight(8.0f).row();
            }

            switchOffRegion = ResourcesManager.getInstance().classicSwitchOff;
            switchOnRegion = ResourcesManager.getInstance().classicSwitchOn;

            // The regions are the ones the panel was built with: mirrored back for left-to-right.
            if (switchOffRegion.isFlipX() != Lang.isCurrentRtl()) {
                switchOffRegion.flip(true, false);
                switchOnRegion.flip(true, false);
            }

            // New drawables are built from the regions after any flip, and both toggles get the
            // new style. Their checked state is then set again from SoundManager.
            imageButtonStyle = new ImageButton.ImageButtonStyle();
            imageButtonStyle.up = new TextureRegionDrawable(switchOffRegion);
            imageButtonStyle.checked = new TextureRegionDrawable(switchOnRegion);
            soundToggleButton.setStyle(imageButtonStyle);
            musicToggleButton.setStyle(imageButtonStyle);


            soundToggleButton.setChecked(SoundManager.getInstance().isSoundOn());
            musicToggleButton.setChecked(SoundManager.getInstance().isMusicOn());


            if (Lang.isCurrentRtl()) {
                settingsTable.add(soundToggleButton).padTop(BoardLayout.getInstance().columnGap).width(soundToggleButton.getWidth()).height(soundToggleButton.getHeight())
                        .colspan(2).center()
                        .padLeft(8.0f).maxWidth(tableWidth / 2);
                settingsTable.add(soundLabel).padTop(BoardLayout.getInstance().columnGap).right().padRight(8.0f).maxWidth(tableWidth / 2).colspan(2).row();

            } else {
                settingsTable.add(soundLabel).padTop(BoardLayout.getInstance().columnGap).left().padLeft(8.0f).maxWidth(tableWidth / 2).colspan(2);
                settingsTable.add(soundToggleButton).padTop(BoardLayout.getInstance().columnGap).width(soundToggleButton.getWidth()).height(soundToggleButton.getHeight())
                        .colspan(2).center()
                        .padRight(8.0f).maxWidth(tableWidth / 2).row();
            }

            if (Lang.isCurrentRtl()) {
                settingsTable.add(musicToggleButton).width(musicToggleButton.getWidth()).height(musicToggleButton.getHeight())
                        .padTop(BoardLayout.getInstance().columnGap).colspan(2).center()
                        .padLeft(8.0f).maxWidth(tableWidth / 2);
                settingsTable.add(musicLabel).padTop(BoardLayout.getInstance().columnGap).right().padRight(8.0f).maxWidth(tableWidth / 2).colspan(2).row();
            } else {
                settingsTable.add(musicLabel).padTop(BoardLayout.getInstance().columnGap).left().padLeft(8.0f).maxWidth(tableWidth / 2).colspan(2);
                settingsTable.add(musicToggleButton).width(musicToggleButton.getWidth()).height(musicToggleButton.getHeight())
                        .padTop(BoardLayout.getInstance().columnGap).colspan(2).center()
                        .padRight(8.0f).maxWidth(tableWidth / 2).row();
            }

            if (Lang.isCurrentRtl()) {
                settingsTable.add(consentImage).center().width(consentImage.getWidth()).height(consentImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .padTop(BoardLayout.getInstance().columnGap * 1.5f).padLeft(8.0f);
                settingsTable.add(contactsImage).center().width(contactsImage.getWidth()).height(contactsImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);
                settingsTable.add(shareImage).center().width(shareImage.getWidth()).height(shareImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);
                if (ConsentChecks.INSTANCE.isNotIran()) {
                    settingsTable.add(noAdsImage).center().width(noAdsImage.getWidth()).height(noAdsImage.getHeight())
                            .maxWidth(tableWidth / panes).uniformX()
                            .padTop(BoardLayout.getInstance().columnGap * 1.5f).padRight(8.0f).row();
                } else {
                    settingsTable.padRight(8.0f).row();
                }

            } else {
                if (ConsentChecks.INSTANCE.isNotIran()) {
                    settingsTable.add(noAdsImage).center().width(noAdsImage.getWidth()).height(noAdsImage.getHeight())
                            .maxWidth(tableWidth / panes).uniformX()
                            .padTop(BoardLayout.getInstance().columnGap * 1.5f).padLeft(8.0f);
                } else {
                    settingsTable.padLeft(8.0f);
                }

                settingsTable.add(shareImage).center().width(shareImage.getWidth()).height(shareImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);

                settingsTable.add(contactsImage).center().width(contactsImage.getWidth()).height(contactsImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .spaceLeft(30).spaceRight(30).padTop(BoardLayout.getInstance().columnGap * 1.5f);

                settingsTable.add(consentImage).center().width(consentImage.getWidth()).height(consentImage.getHeight())
                        .maxWidth(tableWidth / panes).uniformX()
                        .padTop(BoardLayout.getInstance().columnGap * 1.5f).padRight(8.0f).row();
            }


            settingsTable.layout();

            // Exit and settings buttons swap sides for RTL
            if (Lang.isCurrentRtl()) {
                exitImage.setPosition(BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
                settingsButton.setPosition(BoardLayout.referenceWidth -
                        BoardLayout.getInstance().actionRow - BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
            } else {
                settingsButton.setPosition(BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
                exitImage.setPosition(BoardLayout.referenceWidth -
                        BoardLayout.getInstance().actionRow - BoardLayout.getInstance().labelHeight, BoardLayout.getInstance().buttonHeight);
            }
        }

        // Re-evaluated on every language change along with the bottom icons, whether or not the
        // direction flipped.
        noAdsImage.setTouchable(ConsentChecks.INSTANCE.isNotIran() ? Touchable.enabled : Touchable.disabled);
        layoutBottomIcons();
    }

    /**
     * Disables the consent icon at once, so repeated taps cannot start a second request. On the
     * first tap that needs a UMP form, it starts the request and a 15 s timer that re-enables the
     * icon on the main thread if no answer comes. Otherwise, it goes straight to the CONSENT
     * scene.
     */
    private void onConsentClicked() {
        consentImage.setTouchable(Touchable.disabled);
        SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.NONE);
        if (!consentRequested && ConsentChecks.INSTANCE.isUmpDialogNeeded()) {
            AppLog.logInfo("MainMenu request consent UMP");
            consentRequested = true;
            ServiceManager.getInstance().serviceApi.requestConsentUmp(result -> onConsentRequestResult(result));
            consentTimer = new Timer();
            consentTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.INSTANCE.postToMain(() -> enableConsentImage());
                }

                private void enableConsentImage() {
                    try {
                        if (consentImage != null) {
                            consentImage.setTouchable(Touchable.enabled);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // 15000 ms. onConsentResult cancels the timer when an answer arrives first.
            consentTimer.schedule(consentTimerTask, 15000);
        } else {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.CONSENT);
        }
    }

    /**
     * A result of true clears consentRequested, so a later tap can request again. A result of
     * false leaves it set, so later taps open the CONSENT scene. The widget work is posted to the
     * main thread.
     */
    private void onConsentRequestResult(Boolean aBoolean) {
        AppLog.logInfo("MainMenu request consent UMP got res: " + aBoolean);
        if (aBoolean) {
            consentRequested = false;
        }
        Logger.INSTANCE.postToMain(() -> onConsentResult(aBoolean));
    }

    /**
     * Stops the fallback timer, re-enables the icon and, when the form reports false, moves to the
     * CONSENT scene.
     */
    private void onConsentResult(Boolean aBoolean) {
        Timer consentTimer = this.consentTimer;
        if (consentTimer != null) {
            consentTimer.cancel();
        }
        consentImage.setTouchable(Touchable.enabled);
        if (!aBoolean) {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.CONSENT);
        }
    }

    /**
     * The first request opens the RECOMMEND scene while that setting is on; otherwise, it asks the
     * platform to exit. backKeyHandled is set before exitApp, so taps made while the app closes do
     * nothing. Any exception from exitApp is logged.
     */
    public void onExitRequested(int backPressCount) {
        SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.NONE);
        if (!backKeyHandled) {
            if (GameSettings.getInstance().isShowRecommendApp()) {
                SceneManager.getInstance().changeScene(SceneManager.SceneType.RECOMMEND);
            } else {
                try {
                    backKeyHandled = true;
                    Logger.INSTANCE.exitApp();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * moderation is computed now and captured by the callback. It is true only when the parental
     * gate has not been shown and strong moderation is on. showSettings decides whether the
     * SETTINGS overlay is restored after the shop closes.
     */
    private void checkParentalControl(boolean showSettings) {
        boolean moderation = !GameSettings.getInstance().isParentalGateShown() &&
                ServiceManager.getInstance().getGeneralConfigManager().getAppSettings().isParentalControlStrongModeration();
        ServiceManager.getInstance().serviceApi.checkGoogleServices(true,
                isGoogleServicesConnected -> onShopServicesChecked(moderation, showSettings, isGoogleServicesConnected));
    }

    private void onShopServicesChecked(boolean moderation, boolean showSettings,
            GoogleServicesResult isGoogleServicesConnected) {
        AppLog.logDebug("onShopClicked onSignInSucceeded isGoogleServicesConnected = "
                + isGoogleServicesConnected);
        // Only SUCCEED goes on to the shop; any other services result ends the flow here. With
        // moderation on, the shop also needs a true consent check.
        if (isGoogleServicesConnected == GoogleServicesResult.SUCCEED) {
            if (moderation) {
                ServiceManager.getInstance().serviceApi.checkConsent(
                        aBoolean -> onShopConsentChecked(showSettings, aBoolean));
            } else {
                closeLoadingThenShowShop(showSettings);
            }
        }
    }

    private void onShopConsentChecked(boolean showSettings, Boolean aBoolean) {
        if (aBoolean) {
            closeLoadingThenShowShop(showSettings);
        }
    }

    /**
     * Closes the loading overlay, then builds and opens the shop on the main thread.
     */
    private void closeLoadingThenShowShop(boolean showSettings) {
        ServiceManager.getInstance().serviceApi.closeLoadingOverlay();
        Logger.INSTANCE.postToMain(() -> showUnlockDialog(showSettings));
    }

    private static void showUnlockDialog(boolean showSettings) {
        ShopDialog shopDialog = new ShopDialog();
        shopDialog.buildDialog();
        shopDialog.open((result, items) -> onShopClosed(shopDialog, showSettings, result, items));
    }

    /**
     * Disposes the dialog on close. When it was opened from the settings panel, the dialog records
     * SETTINGS as the overlay again.
     */
    private static void onShopClosed(ShopDialog shopDialog, boolean showSettings, boolean result, Set items) {
        shopDialog.dispose();
        if (showSettings) {
            SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.SETTINGS);
        }
    }

    /**
     * Asks the platform for network state; the rest of the flow continues in
     * onOnePlayerNetworkAvailable.
     */
    private void openOnePlayer() {
        ServiceManager.getInstance().serviceApi.checkNetwork(isNetworkAvailable -> onOnePlayerNetworkAvailable(isNetworkAvailable));
    }

    /**
     * Returns Unit because it serves as a Kotlin function callback. With network, it connects
     * remote config first. Sign-in is tried only with network, when sign-in is allowed, and while
     * fewer than 3 attempts have started since the last success. Otherwise, it opens the pre-game
     * flow on the main thread. For example, after three unanswered attempts the fourth tap goes
     * straight to the game.
     */
    private Unit onOnePlayerNetworkAvailable(Boolean isNetworkAvailable) {
        if (AppLog.enabled) {
            AppLog.logDebug("menu clicked One Player isNetworkAvailable = " + isNetworkAvailable + ", signInServicesStartCount=" + signInServicesStartCount);
        }
        if (isNetworkAvailable) {
            if (AppLog.enabled)
                AppLog.logDebugTagged("xo", "GameScene onOnePlayerClicked NET=ON, "
                        + "connect RemoteConfig if not connected yet."
                        + ServiceManager.getInstance().remoteSettingsApi.getDebugInfo());
            ServiceManager.getInstance().connectRemoteConfigAndFetchData();
        }

        if (isNetworkAvailable && GameSettings.getInstance().isSignInAllowed() && signInServicesStartCount < 3) {
            Logger.INSTANCE.logMessage("xo", "menu clicked One Player check Google Play Services");
            ServiceManager.getInstance().serviceApi.checkGoogleServices(false,
                    isConnected -> onOnePlayerSignInStarted(isConnected));
        } else {
            Logger.INSTANCE.postToMain(() -> openPreGameNoSignIn());
        }
        return Unit.INSTANCE;
    }


    /**
     * Unlike the one-player flow, this path has no attempt limit. Without network or sign-in
     * permission, it opens the profile with the profile data cleared.
     */
    private Unit onProfileNetworkAvailable(Boolean isNetworkAvailable) {
        if (isNetworkAvailable && GameSettings.getInstance().isSignInAllowed()) {
            ServiceManager.getInstance().serviceApi.checkGoogleServices(false,
                    isConnected -> onProfileSignInStarted(isConnected));
        } else {
            Logger.INSTANCE.postToMain(() -> openProfileFromCache());
        }
        return Unit.INSTANCE;
    }

    /**
     * Blocks further taps on One Player and arms the 16 s timeout that re-enables it. The counter
     * is incremented before the check, so on the third attempt, for example, it goes from 2 to 3
     * and the service state is cleared before signIn.
     */
    private void onOnePlayerSignInStarted(GoogleServicesResult isConnected) {
        if (isConnected == GoogleServicesResult.SUCCEED) {
            AppLog.logDebug("menu clicked One Player start sign in");
            onePlayerButton.setTouchable(Touchable.disabled);

            startSignInWithTimeout(new Runnable() {
                @Override
                public void run() {
                    enableOnePlayerLater();
                }
            });

            if (signInServicesStartCount > 2) {
                ServiceManager.getInstance().serviceApi.clearState();
            }
            ServiceManager.getInstance().serviceApi.signIn(isSignedIn -> onOnePlayerSignInResult(isSignedIn));
        } else {
            Logger.INSTANCE.postToMain(() -> onOnePlayerNoSignIn());
        }
    }

    /**
     * Cancels the timeout first. A failed sign-in clears the player profile and a successful one
     * resets the attempt counter. The scene change then runs on the main thread.
     */
    private void onOnePlayerSignInResult(boolean isSignedIn) {
        cancelSignIn();
        if (!isSignedIn) {
            PlayerProfile.getInstance().clear();
        } else {
            signInServicesStartCount = 0;
        }
        Logger.INSTANCE.postToMain(() -> onOnePlayerSignedIn(isSignedIn));
    }

    /**
     * Same pattern for the profile button, which shares the attempt counter and timeout. There is
     * no state clearing here.
     */
    private void onProfileSignInStarted(GoogleServicesResult isConnected) {
        if (isConnected == GoogleServicesResult.SUCCEED) {
            AppLog.logDebug("menu clicked One Player start sign in");
            profileButton.setTouchable(Touchable.disabled);

            startSignInWithTimeout(new Runnable() {
                @Override
                public void run() {
                    enableProfileLater();
                }
            });

            ServiceManager.getInstance().serviceApi.signIn(isSignedIn -> onProfileSignInResult(isSignedIn));
        } else {
            Logger.INSTANCE.postToMain(() -> onProfileNoSignIn());
        }
    }

    /**
     * As in the one-player result: cancel the timeout, clear the profile on failure or reset the
     * counter on success, then open PROFILE on the main thread.
     */
    private void onProfileSignInResult(boolean isSignedIn) {
        cancelSignIn();
        if (!isSignedIn) {
            PlayerProfile.getInstance().clear();
        } else {
            signInServicesStartCount = 0;
        }
        Logger.INSTANCE.postToMain(() -> openProfileScreen());
    }

    /**
     * Used when Google services are not available. It starts a one-player game with the profile
     * cleared, going through HOW_TO for the first game.
     */
    private static void onOnePlayerNoSignIn() {
        AppLog.logDebug("menu clicked One Player no sign in open pre game");
        GameSettings.getInstance().setPlayerModeValue(PlayerMode.ONE_PLAYER);
        PlayerProfile.getInstance().clear();
        if (GameSettings.getInstance().isShowFirstHowTo()) {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.HOW_TO);
        } else {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.PRE_GAME);
        }
    }

    private static void onProfileNoSignIn() {
        PlayerProfile.getInstance().clear();
        SceneManager.getInstance().changeScene(SceneManager.SceneType.PROFILE);
    }

    private static void openProfileScreen() {
        SceneManager.getInstance().changeScene(SceneManager.SceneType.PROFILE);
    }

    private void enableOnePlayerButton() {
        onePlayerButton.setTouchable(Touchable.enabled);
    }

    /**
     * The timeout runs on the executor thread, so re-enabling the button is posted to the main
     * thread.
     */
    private void enableOnePlayerLater() {
        Logger.INSTANCE.postToMain(() -> enableOnePlayerButton());
    }

    /**
     * Both sign-in flows go through here, so the attempt counter mixes one-player and profile
     * attempts.
     */
    private void startSignInWithTimeout(Runnable onTimeout) {
        signingIn = true;
        ++signInServicesStartCount;
        scheduleSignInTimeout(onTimeout);
    }

    private void cancelSignIn() {
        signingIn = false;
        cancelScheduledSignIn();
    }

    /**
     * 16 seconds. Only the latest future is stored, and it is what cancelScheduledSignIn cancels.
     */
    private void scheduleSignInTimeout(Runnable onTimeout) {
        signInFuture = signInExecutor.schedule(onTimeout, 16L, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) stops a timeout that has not run yet but does not interrupt one already
     * running.
     */
    private void cancelScheduledSignIn() {
        Future future = signInFuture;
        if (future != null && !future.isCancelled()) {
            signInFuture.cancel(false);
        }
    }

    /**
     * The path taken when there is no network, when sign-in is not allowed, or when the attempt
     * limit is reached. It uses the same steps as onOnePlayerNoSignIn.
     */
    private static void openPreGameNoSignIn() {
        AppLog.logDebug("menu clicked One Player no sign in open pre game");
        GameSettings.getInstance().setPlayerModeValue(PlayerMode.ONE_PLAYER);
        PlayerProfile.getInstance().clear();
        if (GameSettings.getInstance().isShowFirstHowTo()) {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.HOW_TO);
        } else {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.PRE_GAME);
        }
    }

    /**
     * Handles three cases. An unsupported OS shows a 3 s toast and blocks online through the
     * net-limits manager. Arabic and Farsi text is wrapped at 28 with splitLines, other
     * right-to-left languages are fitted with getFittedText, and other languages are shown as is.
     * A net-limit refusal blocks and shows the limit dialog. Otherwise the auth dialog opens and
     * is registered as the current scene.
     */
    private void openOnlineGame() {
        if (!GameSettings.getInstance().isOnlineSupported()) {
            String message;
            if (Lang.isCurrentRtl()) {
                if (Lang.getLanguage() == Lang.Language.AR) {
                    message = Lang.splitLines(Lang.getString("error_online_access_for_old_os"), 28, false);
                } else if (Lang.getLanguage() == Lang.Language.FA) {
                    message = Lang.splitLines(Lang.getString("error_online_access_for_old_os"), 28, false);
                } else {
                    message = Lang.getFittedText("error_online_access_for_old_os", 28, true);
                }
            } else {
                message = Lang.getString("error_online_access_for_old_os");
            }
            DialogController.INSTANCE.showToast(message, 3f);
            ServiceManager.getInstance().getNetLimitsManager().block();
        } else if (!ServiceManager.getInstance().getNetLimitsManager().isOnlineAllowed()) {
            ServiceManager.getInstance().getNetLimitsManager().block();
            new NetLimitDialog().show(() -> { return noop();});
        } else {
            OnlineAuthDialog onlineAuthDialog = new OnlineAuthDialog();
            onlineAuthDialog.show(stage, t -> openMultiplayerMenu(t));
            ServiceManager.getInstance().setCurrentScene(onlineAuthDialog);
        }
    }
    /**
     * Supplies the Unit return value that the limit dialog's Kotlin callback requires.
     */
    private static Unit noop() {
        return Unit.INSTANCE;
    }

    /**
     * Changes only the overlay type; the panels stay where they are.
     */
    private static void openMultiplayerMenu(Unit t) {
        SceneManager.getInstance().setOverlayType(SceneManager.OverlayType.MULTIPLAYER_MENU);
    }

    /**
     * Logs the profile event, then asks the platform for network state, continuing in
     * onProfileNetworkAvailable.
     */
    private void openProfile() {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MY_PROFILE);
        ServiceManager.getInstance().serviceApi.checkNetwork(isNetworkAvailable -> onProfileNetworkAvailable(isNetworkAvailable));
    }

    private void enableProfileButton() {
        profileButton.setTouchable(Touchable.enabled);
    }

    private void enableProfileLater() {
        Logger.INSTANCE.postToMain(() -> enableProfileButton());
    }

    /**
     * Clears the player profile before opening the PROFILE scene.
     */
    private static void openProfileFromCache() {
        PlayerProfile.getInstance().clear();
        SceneManager.getInstance().changeScene(SceneManager.SceneType.PROFILE);
    }

    /**
     * Does not clear the profile itself, because onOnePlayerSignInResult has already cleared it on
     * failure. A success keeps the signed-in profile for the game.
     */
    private static void onOnePlayerSignedIn(boolean isSignedIn) {
        AppLog.logDebug("menu clicked One Player AFTER SIGN IN open pre game isSignedIn = " + isSignedIn);
        GameSettings.getInstance().setPlayerModeValue(PlayerMode.ONE_PLAYER);
        if (GameSettings.getInstance().isShowFirstHowTo()) {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.HOW_TO);
        } else {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.PRE_GAME);
        }
    }
}
