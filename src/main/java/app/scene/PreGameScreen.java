/*
 * Builds the screen where the player sets up a game before it starts: side, board size, checker
 * set, board color theme, background, who moves first and, in one-player mode, difficulty. show()
 * creates everything in a fixed order and ends with refreshBoardState, which applies the lock
 * state. Each selector button steps a value in the GameSettings singleton when touched, backward
 * on its left half and forward on its right half, and then redraws its preview. Lock state lives
 * in the button styles themselves, compared by identity, and onStartClicked and selectedUnlockType
 * read it back from them. Purchase results come in through onDialogUnlockResult, are processed in
 * a posted runnable, and then reapply the lock state.
 */
package app.scene;

import app.ads.DialogController;
import app.ads.PremiumCheck;
import app.ads.ProgressManager;
import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.platform.Logger;

import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import app.unlock.RateDialog;
import app.unlock.UnlockDialog;

import app.game.BoardTheme;
import app.game.Difficulty;
import app.game.PlayerMode;
import app.game.GameSettings;
import app.game.Lang;
import app.game.PlayerSide;

import app.checker.BoardLayout;
import app.checker.ColorPair;
import app.checker.FontScaleRatios;

import app.constants.AnalyticsEvent;
import app.constants.SettingsKey;

import app.debug.AppLog;

import board.BoardSize;

import com.badlogic.gdx.math.Interpolation;

import app.achievements.PlayerProfile;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import billing.ItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Protected members and the second constructor let a subclass run this screen under another scene
 * type. setStartButtonText checks for ONLINE_PRE_GAME to pick its label.
 */
public class PreGameScreen extends BaseScene {
    /**
     * Its label is swapped between the two background directions only; the button itself never
     * changes style.
     */
    private TextButton backgroundButton;
    private TextButton difficultyButton;
    /**
     * Its style doubles as the board lock flag: unlockTextStyle means the selected board is
     * locked, and selectedTextStyle means it is open.
     */
    private TextButton boardButton;
    /**
     * When its style is lockedTextStyle, a tap opens the unlock dialog instead of starting the
     * game.
     */
    protected TextButton startButton;

    /**
     * The styles are compared by reference in several places, so each must stay one shared
     * instance and must not be copied or rebuilt per button.
     */
    private ImageButton.ImageButtonStyle boardStyle;
    private ImageButton.ImageButtonStyle lockedBoardStyle;
    private TextButton.TextButtonStyle normalTextStyle;
    private TextButton.TextButtonStyle selectedTextStyle;
    private TextButton.TextButtonStyle unlockTextStyle;
    private TextButton.TextButtonStyle startTextStyle;
    protected TextButton.TextButtonStyle lockedTextStyle;
    protected Label.LabelStyle titleStyle;

    /**
     * Kept as separate Image actors because a scene2d actor has only one parent, and the board
     * lock and the set lock can show at the same time.
     */
    private Image boardLockBadge;
    private Image setLockBadge;
    /**
     * Pulsing icon in a top corner of the stage that opens the unlock dialog. Whether it is
     * visible is also checked before another pulse is started.
     */
    private Image imgUnlock;

    private Image xSideImage;

    private Image imgCurrStep;

    /**
     * Both fields are filled only when the board lock is actually evaluated, which is skipped for
     * premium or high-rank players.
     */
    private int requiredWins;
    private int currentWins;

    /**
     * Indexed by the current set's getSize() value in cycleSet, so its order must match those
     * values.
     */
    private List<ColorPair> checkerSets;

    private UnlockDialog unlockDialog;
    /**
     * Recorded when the unlock dialog opens and cleared after a successful result. When no
     * purchased types come back, it decides between unlocking a board and reloading the sets.
     */
    private UnlockDialog.UnlockType unlockType;

    protected Table headerTable;
    protected Table boardTable;

    /**
     * Shared drawables whose regions are swapped in place by rebuildSetTextures. Every image that
     * holds them follows set changes without being given a new drawable.
     */
    private TextureRegionDrawable xDrawable;
    private TextureRegionDrawable oDrawable;

    private ImageButton.ImageButtonStyle sideButtonStyle;
    private ImageButton imgBtnSelectSideBorderX;
    private ImageButton imgBtnSelectSideBorderO;
    private ImageButton imgBtnSelectSet;
    private ImageButton imgBtnSelectStep;
    private ImageButton btnSelectBoardColor;
    private Image oSideImage;
    private Image xPieceImage;
    private Image oPieceImage;
    private Image boardPreviewImage;

    /**
     * Used only when both sides may move first (XO), shown side by side in firstStepGroup.
     */
    private Image firstStepX;
    private Image firstStepO;

    private Table firstStepGroup;

    private Table setPreviewTable;

    /**
     * Extra width added around the stripe width for the header table.
     */
    private final int padding = 40;
    /**
     * Set once the platform rate flow has been shown, so that the next start tap goes straight
     * into the game.
     */
    private boolean rateFlowShown = false;

    // The solid textures of the styles, released with the scene
    private final List<Texture> styleTextures = new ArrayList<>();

    public PreGameScreen() {
        super(SceneManager.SceneType.PRE_GAME);
    }

    protected PreGameScreen(SceneManager.SceneType sceneType) {
        super(sceneType);
    }


    /**
     * Builds the three settings reported when a game starts. The keys are the shared SettingsKey
     * constants, so setValue writes onto them and each call overwrites what the previous call
     * stored.
     */
    private List<SettingsKey> collectStartParams() {
        List<SettingsKey> list = new ArrayList<>();

        SettingsKey boardSizeKey = SettingsKey.BOARD_SIZE;
        boardSizeKey.setValue(GameSettings.getInstance().getBoardSize().toString());

        list.add(boardSizeKey);

        SettingsKey checkerSetKey = SettingsKey.XO_SET;
        checkerSetKey.setValue(GameSettings.getInstance().getCheckerSet().formatPlus());

        list.add(checkerSetKey);

        SettingsKey backgroundKey = SettingsKey.BACKGROUND;
        // The empty-string concatenation turns the int index into its decimal text, for example 3
        // becomes "3".
        backgroundKey.setValue("" + GameSettings.getInstance().getBackgroundIndex());

        list.add(backgroundKey);

        return list;
    }

    /**
     * Any board style other than selectedTextStyle counts as a locked board, so a locked board
     * takes priority over a locked set when both apply.
     */
    private UnlockDialog.UnlockType selectedUnlockType() {
        return (boardButton.getStyle() != selectedTextStyle) ? UnlockDialog.UnlockType.BOARD : UnlockDialog.UnlockType.XO_SET;
    }

    /**
     * Besides returning the label, the default branch writes EASY back into the settings, so any
     * other difficulty value is replaced the first time it is shown.
     */
    private String currentDifficultyText() {
        switch (GameSettings.getInstance().getDifficulty()) {
            case EASY:
                return Lang.getString("easy");
            case MEDIUM:
                return Lang.getString("medium");
            case EXPERT:
                return Lang.getString("expert");
            default:
                GameSettings.getInstance().setDifficulty(Difficulty.EASY);
                return Lang.getString("easy");
        }
    }

    /**
     * Adds a title row and a difficulty button, each spanning both table columns.
     */
    private void addDifficultyRow(Table table) {
        Label label = new Label(Lang.getString("pregame_difficulty"), titleStyle);
        label.setFontScale(FontScaleRatios.dialogRatio);

        table.add(label).expandX().center().colspan(2)
                .padBottom(BoardLayout.getInstance().ringWidth);

        table.row();

        difficultyButton = new TextButton(currentDifficultyText(), normalTextStyle);
        // Transform must be on for the scale actions below to show: a scene2d group ignores scale
        // unless transform is enabled.
        difficultyButton.setTransform(true);
        difficultyButton.setOrigin(Align.center);
        difficultyButton.getLabel().setOrigin(Align.center);
        difficultyButton.getLabel().setFontScale(FontScaleRatios.dialogTitleRatio);
        difficultyButton.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();

                // A quick press effect: the button shrinks to 90% and returns to full size, taking
                // 0.05 s for each step.
                difficultyButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                // The origin is the button center, so a touch right of it steps forward. For
                // example, with a width of 400, the origin is 200 and a touch at x = 300 passes
                // true.
                GameSettings.getInstance().cycleDifficulty(x > difficultyButton.getOriginX());
                difficultyButton.setText(currentDifficultyText());

                return true;
            }
        });
        // Both arrows are child actors placed by createArrowImage, and they scale together with
        // the button.
        difficultyButton.addActor(createArrowImage(true));
        difficultyButton.addActor(createArrowImage(false));

        table.add(difficultyButton).colspan(2).center()
                .padBottom(BoardLayout.getInstance().knobGap);

        table.row();
    }

    /**
     * Needs oSideImage and xSideImage from addSideSelectRow and firstStepGroup from createStyles,
     * because updateFirstStep copies or uses them.
     */
    private void addFirstStepRow(Table table) {
        imgCurrStep = new Image();
        firstStepX = new Image();
        firstStepO = new Image();

        Label label = new Label(Lang.getString("pregame_first_step"), titleStyle);
        label.setFontScale(FontScaleRatios.dialogRatio);

        table.add(label).expandX().center().colspan(2)
                .padBottom(BoardLayout.getInstance().ringWidth);
        table.row();

        imgBtnSelectStep = new ImageButton(boardStyle);
        imgBtnSelectStep.addActor(imgCurrStep);
        imgBtnSelectStep.setTransform(true);
        imgBtnSelectStep.setOrigin(Align.center);
        imgBtnSelectStep.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("select set changed");
                SoundManager.getInstance().playClickSound();
                imgBtnSelectStep.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );
                // Same half-button rule as the other selectors: a touch right of the center origin
                // moves forward.
                GameSettings.getInstance().cycleFirstStep(x > imgBtnSelectStep.getOriginX());
                updateFirstStep();
                return true;
            }
        });
        imgBtnSelectStep.addActor(createArrowImage(true));
        imgBtnSelectStep.addActor(createArrowImage(false));

        // Run once here so the button shows the saved first move before any touch.
        updateFirstStep();

        table.add(imgBtnSelectStep).colspan(2).center()
                .padBottom(BoardLayout.getInstance().knobGap);

        table.row();
    }

    /**
     * Centers both marker images inside the stripe and then centers the two-knob-wide preview
     * table on the set button. With a knobSize of 100, the table is 200 by 100. On a 600-wide
     * button, its x is 300 - 100 = 200. Requires imgBtnSelectSet to exist.
     */
    private void updateSetPreview() {
        xPieceImage.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getCheckerSet().getPrimaryMarker()));
        xPieceImage.setSize(BoardLayout.getInstance().knobSize, BoardLayout.getInstance().knobSize);
        // stripeWidth is an int, since it also sizes a Pixmap, so the half is integer division:
        // 601 gives 300.
        xPieceImage.setX(BoardLayout.getInstance().stripeWidth / 2 - xPieceImage.getWidth() / 2f);
        xPieceImage.setY((BoardLayout.getInstance().stripeHeight - xPieceImage.getHeight()) / 2f);

        oPieceImage.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getCheckerSet().getSecondaryMarker()));
        oPieceImage.setSize(BoardLayout.getInstance().knobSize, BoardLayout.getInstance().knobSize);
        oPieceImage.setX(BoardLayout.getInstance().stripeWidth / 2 - oPieceImage.getWidth() / 2f);
        oPieceImage.setY((BoardLayout.getInstance().stripeHeight - oPieceImage.getHeight()) / 2f);

        // invalidate marks the table for a fresh layout after its children's drawables and sizes
        // changed.
        setPreviewTable.invalidate();
        setPreviewTable.setSize(BoardLayout.getInstance().knobSize * 2, BoardLayout.getInstance().knobSize);
        setPreviewTable.setX(imgBtnSelectSet.getWidth() / 2f - setPreviewTable.getWidth() / 2);
    }

    /**
     * Looks up the texture for the current board theme and centers the preview in the stripe. With
     * a stripeWidth of 600 and a 100-wide image, x = 300 - 50 = 250. The image must already have
     * its size, which addColorRow sets first.
     */
    private void updateBoardPreview() {
        TextureRegion boardTexture = ResourcesManager.getInstance().boardThemeTextures.get(GameSettings.INSTANCE.getBoardTheme());
        boardPreviewImage.setDrawable(new TextureRegionDrawable(boardTexture));
        boardPreviewImage.setPosition(BoardLayout.getInstance().stripeWidth / 2 - boardPreviewImage.getWidth() / 2f,
                (BoardLayout.getInstance().stripeHeight - boardPreviewImage.getHeight()) / 2f);
    }

    /**
     * Builds one solid-color texture per look, each the size of a stripe, and wraps each in a
     * drawable. Each pixmap is freed as soon as its texture is made, while the textures go into
     * styleTextures. It also creates setPreviewTable and firstStepGroup, so it must run before any
     * row is built.
     */
    private void createStyles() {
        Pixmap buttonPixmap = new Pixmap(BoardLayout.getInstance().stripeWidth, BoardLayout.getInstance().stripeHeight, Pixmap.Format.RGBA8888);
        buttonPixmap.setColor(Color.valueOf(game.buttonColor));
        buttonPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        // With blending off, fill writes the chosen color, alpha included, straight into the
        // pixels instead of mixing it with what is already there.
        buttonPixmap.setBlending(Pixmap.Blending.None);
        buttonPixmap.fill();
        buttonPixmap.fillRectangle(0, 0, buttonPixmap.getWidth(), buttonPixmap.getHeight());

        Texture buttonTexture = new Texture(buttonPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion buttonRegion = new TextureRegion(buttonTexture);
        TextureRegionDrawable buttonDrawable = new TextureRegionDrawable(buttonRegion);
        // The pixmap is no longer needed once the Texture has been built from it.
        buttonPixmap.dispose();

        boardStyle = new ImageButton.ImageButtonStyle();
        boardStyle.imageUp = buttonDrawable;

        normalTextStyle = new TextButton.TextButtonStyle();
        normalTextStyle.up = buttonDrawable;
        normalTextStyle.font = game.getMainFont();
        normalTextStyle.fontColor = Color.valueOf(game.buttonTextColor);

        // Looks the same as normalTextStyle except for the board font. It is still a separate
        // object, because the board lock test compares style references.
        selectedTextStyle = new TextButton.TextButtonStyle();
        selectedTextStyle.up = buttonDrawable;
        selectedTextStyle.font = game.getBoardFont();
        selectedTextStyle.fontColor = Color.valueOf(game.buttonTextColor);

        Pixmap lockedPixmap = new Pixmap(BoardLayout.getInstance().stripeWidth, BoardLayout.getInstance().stripeHeight, Pixmap.Format.RGBA8888);
        lockedPixmap.setColor(Color.valueOf(game.lockedColor));
        lockedPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        lockedPixmap.setBlending(Pixmap.Blending.None);
        lockedPixmap.fill();
        lockedPixmap.fillRectangle(0, 0, lockedPixmap.getWidth(), lockedPixmap.getHeight());

        Texture lockedTexture = new Texture(lockedPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion lockedRegion = new TextureRegion(lockedTexture);
        TextureRegionDrawable lockedDrawable = new TextureRegionDrawable(lockedRegion);
        lockedPixmap.dispose();

        // Shares the locked drawable with lockedBoardStyle, so a locked board and a locked set
        // look alike.
        unlockTextStyle = new TextButton.TextButtonStyle();
        unlockTextStyle.up = lockedDrawable;
        unlockTextStyle.font = game.getBoardFont();
        unlockTextStyle.fontColor = Color.valueOf(game.buttonTextColor);

        lockedBoardStyle = new ImageButton.ImageButtonStyle();
        lockedBoardStyle.imageUp = lockedDrawable;

        Pixmap highlightPixmap = new Pixmap(BoardLayout.getInstance().stripeWidth, BoardLayout.getInstance().stripeHeight, Pixmap.Format.RGBA8888);
        highlightPixmap.setColor(Color.valueOf(game.highlightColor));
        highlightPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        highlightPixmap.setBlending(Pixmap.Blending.None);
        highlightPixmap.fill();
        highlightPixmap.fillRectangle(0, 0, highlightPixmap.getWidth(), highlightPixmap.getHeight());

        Texture highlightTexture = new Texture(highlightPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion highlightRegion = new TextureRegion(highlightTexture);
        TextureRegionDrawable highlightDrawable = new TextureRegionDrawable(highlightRegion);
        highlightPixmap.dispose();

        Pixmap startPixmap = new Pixmap(BoardLayout.getInstance().stripeWidth, BoardLayout.getInstance().stripeHeight, Pixmap.Format.RGBA8888);
        startPixmap.setColor(Color.valueOf(game.startColor));
        startPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        startPixmap.setBlending(Pixmap.Blending.None);
        startPixmap.fill();
        startPixmap.fillRectangle(0, 0, startPixmap.getWidth(), startPixmap.getHeight());

        Texture startTexture = new Texture(startPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion startRegion = new TextureRegion(startTexture);
        TextureRegionDrawable startDrawable = new TextureRegionDrawable(startRegion);
        startPixmap.dispose();

        startTextStyle = new TextButton.TextButtonStyle();
        startTextStyle.up = startDrawable;
        startTextStyle.font = game.getMainFont();
        startTextStyle.fontColor = Color.valueOf(game.startTextColor);

        // The locked start button background uses the highlight color, with the small font set
        // below so the longer unlock message fits.
        Pixmap lockedStartPixmap = new Pixmap(BoardLayout.getInstance().stripeWidth, BoardLayout.getInstance().stripeHeight, Pixmap.Format.RGBA8888);
        lockedStartPixmap.setColor(Color.valueOf(game.highlightColor));
        lockedStartPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        lockedStartPixmap.setBlending(Pixmap.Blending.None);
        lockedStartPixmap.fill();
        lockedStartPixmap.fillRectangle(0, 0, lockedStartPixmap.getWidth(), lockedStartPixmap.getHeight());

        Texture lockedStartTexture = new Texture(lockedStartPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion lockedStartRegion = new TextureRegion(lockedStartTexture);
        TextureRegionDrawable lockedStartDrawable = new TextureRegionDrawable(lockedStartRegion);
        lockedStartPixmap.dispose();

        lockedTextStyle = new TextButton.TextButtonStyle();
        lockedTextStyle.up = lockedStartDrawable;
        lockedTextStyle.font = game.getSmallFont();
        lockedTextStyle.fontColor = Color.valueOf(game.startTextColor);
        styleTextures.addAll(List.of(buttonTexture, lockedTexture, highlightTexture, startTexture, lockedStartTexture));

        setPreviewTable = new Table();
        setPreviewTable.align(Align.center);
        setPreviewTable.setOrigin(Align.center);
        setPreviewTable.setSize(BoardLayout.getInstance().knobSize * 2, BoardLayout.getInstance().knobSize);

        firstStepGroup = new Table();
        firstStepGroup.align(Align.center);
        firstStepGroup.setOrigin(Align.center);
        firstStepGroup.setSize(BoardLayout.getInstance().knobSize * 2, BoardLayout.getInstance().knobSize);

    }

    /**
     * isUnlocked is unboxed in the first test, so a null value throws. A successful purchase
     * unlocks content according to its item types, or, when none are given, according to the
     * recorded unlockType. If a board or set is still locked afterward, the method returns early
     * and leaves the start button as refreshBoardState left it.
     */
    private void processUnlockResult(Boolean isUnlocked, Set purchasedTypes) {
        AppLog.logDebug("PreGame onDialogUnlockResult process..");

        if (isUnlocked) {
            if (purchasedTypes != null) {
                // The raw Set is cast to ItemType elements. Any item type other than the three
                // listed falls through the switch with no effect.
                for (ItemType itemType : (Set<ItemType>) purchasedTypes) {
                    switch (itemType) {
                        case full_version:
                            unlockBoards();
                            unlockXoSets();
                            break;
                        case unlock_all_boards:
                            unlockBoards();
                            break;
                        case unlock_all_xo_sets:
                            unlockXoSets();
                            break;
                    }
                }
            } else {
                if (unlockType == UnlockDialog.UnlockType.BOARD) {
                    unlockNextBoard();
                } else {
                    reloadSets();
                }
            }

            // Cleared so that a later result without item types cannot reuse a stale choice.
            unlockType = null;

            refreshBoardState();

            if (boardButton.getStyle() == unlockTextStyle || imgBtnSelectSet.getStyle() == lockedBoardStyle) {
                return;
            }

            showUnlockIcon(false);
            setStartButtonText();
        } else {
            // showUnlockDialog cleared the pulse actions, so a declined or failed unlock restarts
            // the pulse here.
            showUnlockIcon(true);
        }
    }

    /**
     * Callback of RateDialog. It records the declined rating and bumps the decline counter in
     * settings before sending the start settings and loading the game.
     */
    private void onStartConfirmed(Void aVoid) {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_PRE_GAME);
        ServiceManager.getInstance().serviceApi.sendGameSettings(collectStartParams());
        GameSettings.getInstance().countDeclinedRatePreGame++;

        AppLog.logDebug("onStartClicked loading game.");
        SceneManager.getInstance().changeScene(SceneManager.SceneType.GAME);
    }

    private static void onSpiritAchieved(Void result) {

    }

    private static void onStudentAchieved(Void result) {

    }

    private void unlockBoards() {
        unlockNextBoard();
    }

    private void unlockXoSets() {
        reloadSets();
    }

    /**
     * If the selected board lies past the next unlockable board, the selection is pulled back to
     * that board. For example, with current ordinal 4 and next locked ordinal 2, the board becomes
     * the one with ordinal 2. A null next board leaves the selection as it is. Achievement checks
     * run after the unlock record is reset.
     */
    private void unlockNextBoard() {
        BoardSize nextLockedBoard = GameSettings.getInstance().getNextUnlockableBoard();
        BoardSize currBoard = GameSettings.getInstance().getBoardSize();

        AppLog.logDebug("PreGame onDialogUnlockResult nextLockedBoard = " + nextLockedBoard + ", currBoard = " + currBoard);

        boolean alreadyOnLastBoard = GameSettings.getInstance().getBoardSize() == BoardSize.largestBoard()
                && nextLockedBoard == BoardSize.largestBoard();

        if (nextLockedBoard != null && !alreadyOnLastBoard && GameSettings.getInstance().getBoardSize().ordinal() > nextLockedBoard.ordinal()) {
            GameSettings.getInstance().setBoardSize(nextLockedBoard);
        }

        GameSettings.getInstance().resetLastUnlockedBoard();

        checkAchievementUnlocks();
    }

    /**
     * Steps the background index, reloads its texture and rebuilds boardTable from scratch.
     * Clearing first keeps background images from stacking. If no texture loads, the table stays
     * empty and the theme colors are not updated.
     */
    private void cycleBackground(boolean isNext) {
        if (isNext) {
            GameSettings.getInstance().incrementBackground();
        } else {
            GameSettings.getInstance().decrementBackground();
        }

        ResourcesManager.getInstance().loadBackground();

        boardTable.clear();

        if (ResourcesManager.getInstance().getBackgroundTexture() != null) {
            // Crops from the texture's origin to the reference screen size; background is a field
            // of the base scene.
            background = new TextureRegion(
                    ResourcesManager.getInstance().getBackgroundTexture(),
                    0,
                    0,
                    (int) BoardLayout.referenceWidth,
                    (int) BoardLayout.referenceHeight);

            Image imageActor = new Image(background);
            boardTable.addActor(imageActor);
            applyPreGameTheme();
        }
    }

    /**
     * There are only two themes in the rotation, so both directions give the same switch. Any
     * other theme is left unchanged.
     */
    private void setBoardTheme(boolean next) {
        GameSettings settings = GameSettings.INSTANCE;

        switch (settings.getBoardTheme()) {
            case BOARD_CLASSIC_BLUE:
                settings.setBoardTheme(BoardTheme.BOARD_YELLOW_GRADIENT);
                break;
            case BOARD_YELLOW_GRADIENT:
                settings.setBoardTheme(BoardTheme.BOARD_CLASSIC_BLUE);
                break;
            default:
                break;
        }
    }

    /**
     * Only stores the neighboring set in GameSettings and touches no actors, so the touch handler
     * then refreshes the previews, side drawables, first-step image and lock state.
     */
    private void cycleSet(boolean isNext) {
        // getSize() of the current set is used as its position in checkerSets. Stepping past either
        // end wraps around: with 3 sets, index 2 going forward becomes 3 and wraps to 0, and index
        // 0 going back wraps to 2.
        int index = GameSettings.getInstance().getCheckerSet().getSize();

        if (isNext) {
            index++;

            // The wrap relies on checkerSets not being empty. With an empty list, both get calls
            // would throw.
            if (index >= checkerSets.size()) {
                GameSettings.getInstance().setCheckerSet(checkerSets.get(0));
            } else {
                GameSettings.getInstance().setCheckerSet(checkerSets.get(index));
            }
        } else {
            index--;

            if (index < 0) {
                GameSettings.getInstance().setCheckerSet(checkerSets.get(checkerSets.size() - 1));
            } else {
                GameSettings.getInstance().setCheckerSet(checkerSets.get(index));
            }
        }
    }

    /**
     * Settings are reloaded first so that getCheckerSet and getCheckerSets reflect any newly
     * unlocked sets. The visuals are rebuilt after that.
     */
    private void reloadSets() {
        GameSettings.getInstance().loadSettings();
        checkerSets = GameSettings.getInstance().getCheckerSets();
        updateSetPreview();
        rebuildSetTextures();
        updateFirstStep();
    }

    /**
     * Boards are all open when the shop flag is on or the rank is CONQUEROR or higher. Otherwise,
     * the wins counted on localBoardSize are compared with the current board's requirement, and
     * the board is also open if it lies at or below the last unlocked board. For example, with 1
     * of 3 wins and the current ordinal 3 above a last unlocked ordinal of 2, it stays locked and
     * reads "1/3 wins on ... to unlock".
     */
    private void updateBoardUnlockState(BoardSize localBoardSize) {
        if (PremiumCheck.ShopFeatureFlagsHolder.isEnabled() || (PlayerProfile.getInstance().rank != null && PlayerProfile.getInstance().rank.ordinal() >= PlayerProfile.Rank.CONQUEROR.ordinal())) {
            if (boardButton.getStyle() == unlockTextStyle) {
                boardButton.setStyle(selectedTextStyle);
                boardButton.removeActor(boardLockBadge);
            }

            // This branch leaves the start button alone. refreshBoardState then sets it through
            // refreshSetState(true), because the board style is now selectedTextStyle.
            return;
        }

        currentWins = ProgressManager.getInstance().getWins(localBoardSize);
        requiredWins = GameSettings.getInstance().getBoardSize().getRequiredWins();

        if (currentWins >= requiredWins || GameSettings.getInstance().getBoardSize().ordinal() <= GameSettings.getInstance().getLastUnlockedGameBoard().ordinal()) {
            boardButton.setStyle(selectedTextStyle);
            boardButton.removeActor(boardLockBadge);

            setStartButtonText();

            return;
        }

        boardButton.setStyle(unlockTextStyle);

        // The badge sits one sixth of the way in and is centered vertically on the button.
        boardLockBadge.setPosition(boardButton.getWidth() / 6, (boardButton.getHeight() - boardLockBadge.getHeight()) / 2);

        String currWinsText = currentWins + "/" + requiredWins;

        // For right-to-left languages, the win counter goes at the end of the combined text
        // instead of the front.
        String text = Lang.isCurrentRtl() ? Lang.combine(
                " ",
                Lang.getString("pregame_wins_on"),
                " ",
                GameSettings.getInstance().getBoardSize().getDisplayName(),
                " ",
                Lang.getString("pregame_to_unlock"))
                + currWinsText : Lang.combine(
                currWinsText,
                " ",
                Lang.getString("pregame_wins_on"),
                " ",
                GameSettings.getInstance().getBoardSize().getDisplayName(),
                " ",
                Lang.getString("pregame_to_unlock"));

        // The locked message is long, so it shrinks below the dialog scale: by 0.02 by default,
        // 0.05 for FA and ES, and 0.1 for DE.
        float fontScale = FontScaleRatios.dialogRatio - 0.02f;

        if (Lang.getLanguage() == Lang.Language.FA) {
            fontScale = FontScaleRatios.dialogRatio - 0.05f;
        } else if (Lang.getLanguage() == Lang.Language.DE) {
            fontScale = FontScaleRatios.dialogRatio - 0.1f;
        } else if (Lang.getLanguage() == Lang.Language.ES) {
            fontScale = FontScaleRatios.dialogRatio - 0.05f;
        }

        // Adding it again on each refresh does not duplicate it, because scene2d detaches an actor
        // from its current parent before adding it.
        boardButton.addActor(boardLockBadge);

        startButton.setStyle(lockedTextStyle);
        startButton.getLabel().setText(text);
        startButton.getLabel().setFontScale(fontScale);

        if (!imgUnlock.isVisible()) {
            showUnlockIcon(true);
        }
    }

    /**
     * Showing starts an endless pulse that scales the icon to 110% over 0.5 s and back over 0.5 s.
     * Each call adds another endless action, so callers check isVisible first. Hiding clears the
     * actions and ends the loop.
     */
    private void showUnlockIcon(boolean isShow) {
        if (isShow) {
            SequenceAction moveIc = new SequenceAction(Actions.moveTo(-20, 1), Actions.moveTo(0, 1));

            SequenceAction scaleIc = new SequenceAction(Actions.scaleTo(1.1f, 1.1f, 0.5f, Interpolation.pow2Out),
                    Actions.scaleTo(1.0f, 1.0f, 0.5f, Interpolation.pow2In));

            ParallelAction group = new ParallelAction(scaleIc, moveIc);

            imgUnlock.setVisible(true);
            imgUnlock.addAction(Actions.forever(group));
        } else {
            imgUnlock.clearActions();
            imgUnlock.setVisible(false);
        }
    }

    /**
     * Restoring startTextStyle is what marks the start button as open again for onStartClicked.
     * The online variant shows the "create" text instead of "game_start".
     */
    private void setStartButtonText() {
        startButton.setStyle(startTextStyle);

        String text = Lang.getString(getSceneType() == SceneManager.SceneType.ONLINE_PRE_GAME ? "create" : "game_start");
        startButton.getLabel().setText(text);
        startButton.getLabel().setFontScale(FontScaleRatios.titleRatio);
    }

    /**
     * A SPIRIT whose last unlocked board is the one after the default board, or a STUDENT whose
     * last unlocked board is the largest, has that achievement consumed and sees a congratulations
     * dialog.
     */
    private void checkAchievementUnlocks() {
        if (PlayerProfile.getInstance().rank == PlayerProfile.Rank.SPIRIT && GameSettings.getInstance().getLastUnlockedGameBoard() == BoardSize.defaultBoard().next(false)) {
            PlayerProfile.getInstance().consumeSpiritAchievement();

            DialogController.INSTANCE.showCongrats(PreGameScreen::onSpiritAchieved);

        } else if (PlayerProfile.getInstance().rank == PlayerProfile.Rank.STUDENT && GameSettings.getInstance().getLastUnlockedGameBoard() == BoardSize.largestBoard()) {
            PlayerProfile.getInstance().consumeStudentAchievement();

            DialogController.INSTANCE.showCongrats(PreGameScreen::onStudentAchieved);
        }
    }

    /**
     * Swaps the regions inside the shared drawables, so the side images and any first-step image
     * holding the same drawable change along with the set. The drawables must be created first,
     * which addSideSelectRow does.
     */
    private void rebuildSetTextures() {
        AppLog.logDebug("initTexturesOfCurrSet set");

        xDrawable.setRegion(GameSettings.getInstance().getCheckerSet().getPrimaryMarker());
        oDrawable.setRegion(GameSettings.getInstance().getCheckerSet().getSecondaryMarker());
    }

    /**
     * Refreshes the game colors and then the shared title style's font color.
     */
    private void applyPreGameTheme() {
        game.updateColors();

        titleStyle.fontColor = Color.valueOf(game.labelColor);
    }

    /**
     * Rows are added top to bottom in this order. The side row must come before the first-step
     * row, whose images reuse the side drawables. Difficulty is offered only against the computer
     * in one-player mode.
     */
    protected void buildLayout(Table table) {
        createLockBadges();
        addSideSelectRow(table);
        addBoardRow(table);
        addSetRow(table);
        addColorRow(table);
        addBackgroundRow(table);
        addFirstStepRow(table);

        if (GameSettings.getInstance().getPlayerMode() == PlayerMode.ONE_PLAYER) {
            addDifficultyRow(table);
        }
    }

    /**
     * Creates titleStyle and then calls createStyles, so the header must be built before any row.
     * The table is centered horizontally: with a reference width of 1080 and a stripeWidth of 600,
     * x = (1080 - 600 - 40) / 2 = 220.
     */
    protected Table createHeader() {
        Table table = new Table();
        table.setWidth(BoardLayout.getInstance().stripeWidth + padding);
        table.setX((int) ((BoardLayout.referenceWidth - BoardLayout.getInstance().stripeWidth - padding) / 2));
        table.setY(BoardLayout.referenceHeight / 2);
        table.padBottom(BoardLayout.getInstance().glowSize);
        table.validate();

        titleStyle = new Label.LabelStyle();
        titleStyle.font = game.getMainFont();
        titleStyle.fontColor = Color.valueOf(game.labelColor);

        Label label = new Label(Lang.getString("pregame_choose_side"), titleStyle);
        label.setFontScale(FontScaleRatios.dialogRatio);

        table.add(label).expandX().center().colspan(2)
                .padBottom(BoardLayout.getInstance().ringWidth);

        table.row();

        createStyles();

        return table;
    }

    /**
     * Both arrows are centered vertically in the stripe. The left one sits 2 units from the left
     * edge. The right one is turned 180 degrees about its center and placed 2 units in from the
     * right edge. For example, with a stripeHeight of 120 and a tabHeight of 40, y = 40.
     */
    protected Image createArrowImage(boolean isLeft) {
        float y = (BoardLayout.getInstance().stripeHeight - BoardLayout.getInstance().tabHeight) / 2;

        Image imgArrow = new Image(ResourcesManager.getInstance().getPreGameIcArrow());
        imgArrow.setSize(BoardLayout.getInstance().tabWidth, BoardLayout.getInstance().tabHeight);

        if (isLeft) {
            imgArrow.setPosition(2, y);
        } else {
            imgArrow.setOrigin(imgArrow.getWidth() / 2, imgArrow.getHeight() / 2);
            imgArrow.setRotation(180);
            imgArrow.setPosition(BoardLayout.getInstance().stripeWidth - BoardLayout.getInstance().tabWidth - 2, y);
        }

        return imgArrow;
    }

    protected void refreshBoardState() {
        updateBoardButton();

        // A locked board keeps its own unlock text on the start button, so the set state must not
        // overwrite it (updateStartButton false). Only an open board lets the set state drive the start
        // button.
        if (boardButton.getStyle() != selectedTextStyle) {
            refreshSetState(false);
        } else {
            // Runs only when the board is open.
            refreshSetState(true);

            // The extra step hides the pulsing icon once neither the board nor the set is locked.
            if (!GameSettings.getInstance().getCheckerSet().isActive()) {
                setStartButtonText();
                showUnlockIcon(false);
            }
        }
    }

    /**
     * An active checker set is shown as locked: locked style, lock badge and pulsing icon.
     * updateStartButton only controls whether the start button text is also changed.
     */
    protected void refreshSetState(boolean updateStartButton) {
        if (GameSettings.getInstance().getCheckerSet().isActive()) {
            imgBtnSelectSet.setStyle(lockedBoardStyle);

            // Placed like the board badge, one sixth of the way across and centered vertically.
            setLockBadge.setPosition(imgBtnSelectSet.getWidth() / 6, (imgBtnSelectSet.getHeight() - setLockBadge.getHeight()) / 2);
            imgBtnSelectSet.addActor(setLockBadge);

            if (!imgUnlock.isVisible()) {
                showUnlockIcon(true);
            }

            if (updateStartButton) {
                String text = Lang.getString("pregame_unlock_xo_set");

                // The set unlock text keeps the full dialog scale, unlike the board message, which
                // shrinks per language.
                float fontScale = FontScaleRatios.dialogRatio;

                startButton.setStyle(lockedTextStyle);
                startButton.getLabel().setText(text);
                startButton.getLabel().setFontScale(fontScale);
            }
        } else {
            imgBtnSelectSet.setStyle(boardStyle);
            imgBtnSelectSet.removeActor(setLockBadge);

            if (updateStartButton) {
                setStartButtonText();
            }
        }
    }

    /**
     * Steps the background backward or forward depending on which half of the button is touched.
     * The label keeps the fixed background text.
     */
    protected void addBackgroundRow(Table table) {
        backgroundButton = new TextButton(Lang.getString("pregame_background"), normalTextStyle);
        backgroundButton.setTransform(true);
        backgroundButton.setOrigin(Align.center);
        backgroundButton.getLabel().setFontScale(FontScaleRatios.dialogTitleRatio);
        // Centers the label vertically within the button's current height.
        backgroundButton.getLabel().setY((backgroundButton.getHeight() - backgroundButton.getLabel().getHeight()) / 2);
        backgroundButton.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("select set changed");
                SoundManager.getInstance().playClickSound();
                backgroundButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                cycleBackground(x > backgroundButton.getOriginX());

                return true;
            }
        });
        backgroundButton.addActor(createArrowImage(true));
        backgroundButton.addActor(createArrowImage(false));

        table.add(backgroundButton).colspan(2).center()
                .padBottom(BoardLayout.getInstance().knobGap);
        table.row();
    }

    protected void addBoardRow(Table table) {
        // The starting text is replaced by the board name in updateBoardButton, which show()
        // reaches through refreshBoardState. The button starts in selectedTextStyle, so the board
        // counts as open until that refresh.
        boardButton = new TextButton(Lang.getString("pregame_background"), selectedTextStyle);
        boardButton.setTransform(true);
        boardButton.setOrigin(Align.center);
        boardButton.getLabel().setFontScale(FontScaleRatios.dialogTitleRatio);
        boardButton.getLabel().setY((boardButton.getHeight() - boardButton.getLabel().getHeight()) / 2);
        boardButton.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("select game board");
                SoundManager.getInstance().playClickSound();

                boardButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                // A touch right of center moves to the next board size, and left moves to the
                // previous one. The lock state is refreshed afterward.
                selectBoardSide(x > boardButton.getOriginX());

                return true;
            }
        });
        boardButton.addActor(createArrowImage(true));
        boardButton.addActor(createArrowImage(false));
        table.add(boardButton).colspan(2).center()
                .padBottom(BoardLayout.getInstance().knobGap)
                .padTop(34);
        table.row();
    }

    protected void addColorRow(Table table) {
        boardPreviewImage = new Image();
        // The size must be set before updateBoardPreview, which centers the image using its width
        // and height.
        boardPreviewImage.setSize(BoardLayout.getInstance().knobSize, BoardLayout.getInstance().knobSize);

        btnSelectBoardColor = new ImageButton(boardStyle);
        btnSelectBoardColor.addActor(boardPreviewImage);

        btnSelectBoardColor.setTransform(true);
        btnSelectBoardColor.setOrigin(Align.center);
        btnSelectBoardColor.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("select board color changed");
                SoundManager.getInstance().playClickSound();
                btnSelectBoardColor.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                setBoardTheme(x > btnSelectBoardColor.getOriginX());

                updateBoardPreview();

                return true;
            }
        });

        updateBoardPreview();

        btnSelectBoardColor.addActor(createArrowImage(true));
        btnSelectBoardColor.addActor(createArrowImage(false));

        table.add(btnSelectBoardColor).colspan(2).center()
                .padBottom(BoardLayout.getInstance().knobGap);

        table.row();
    }

    /**
     * Reads the list of sets that cycleSet walks through. The preview table from createStyles is
     * placed inside the button and filled with the two marker images.
     */
    protected void addSetRow(Table table) {
        checkerSets = GameSettings.getInstance().getCheckerSets();

        xPieceImage = new Image();
        oPieceImage = new Image();

        imgBtnSelectSet = new ImageButton(boardStyle);
        imgBtnSelectSet.addActor(setPreviewTable);

        imgBtnSelectSet.setTransform(true);
        imgBtnSelectSet.setOrigin(Align.center);
        imgBtnSelectSet.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("select set changed");
                SoundManager.getInstance().playClickSound();
                imgBtnSelectSet.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                // The order matters: the set changes first, and then every visual that reads the
                // current set, ending with the lock state that may relock the start button.
                cycleSet(x > imgBtnSelectSet.getOriginX());
                updateSetPreview();
                rebuildSetTextures();
                updateFirstStep();
                refreshBoardState();

                return true;
            }
        });

        updateSetPreview();

        setPreviewTable.add(xPieceImage);
        setPreviewTable.add(oPieceImage);

        imgBtnSelectSet.addActor(createArrowImage(true));
        imgBtnSelectSet.addActor(createArrowImage(false));

        table.add(imgBtnSelectSet).colspan(2).center()
                .padBottom(BoardLayout.getInstance().knobGap);

        table.row();
    }

    /**
     * Builds two toggle buttons that share one style, with a left border as the normal image and a
     * right border when checked. Each holds one side marker from the shared set drawables.
     * Afterward, the checked pair is set from the saved side.
     */
    protected void addSideSelectRow(Table table) {
        xDrawable = new TextureRegionDrawable();
        oDrawable = new TextureRegionDrawable();

        rebuildSetTextures();

        sideButtonStyle = new ImageButton.ImageButtonStyle();
        sideButtonStyle.imageUp = new TextureRegionDrawable(ResourcesManager.getInstance().sideSelectBorderLeft);
        sideButtonStyle.imageChecked = new TextureRegionDrawable(ResourcesManager.getInstance().sideSelectBorderRight);

        imgBtnSelectSideBorderX = new ImageButton(sideButtonStyle);
        imgBtnSelectSideBorderX.setSize(BoardLayout.getInstance().thumbSize, BoardLayout.getInstance().thumbSize);
        imgBtnSelectSideBorderX.addListener(new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("imgBtnSelectSideBorderX touchDown, is checked O = "
                        + imgBtnSelectSideBorderO.isChecked() + ", X = " + imgBtnSelectSideBorderX.isChecked());

                SoundManager.getInstance().playClickSound();
                imgBtnSelectSideBorderX.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                // The handler reads X as it is at touch down, before the button's own click
                // toggles it. If X is checked, O becomes checked and the side becomes NOUGHT, and
                // the release then unchecks X. So each tap flips the pair and keeps exactly one
                // checked.
                if (imgBtnSelectSideBorderX != null) {
                    if (imgBtnSelectSideBorderX.isChecked()) {
                        imgBtnSelectSideBorderO.setChecked(true);
                        GameSettings.getInstance().setSide(PlayerSide.NOUGHT);
                    } else {
                        imgBtnSelectSideBorderO.setChecked(false);
                        GameSettings.getInstance().setSide(PlayerSide.CROSS);
                    }
                }
                return true;
            }
        });
        table.add(imgBtnSelectSideBorderX).height(BoardLayout.getInstance().thumbSize).left();
        imgBtnSelectSideBorderX.setOrigin(imgBtnSelectSideBorderX.getWidth() / 2, imgBtnSelectSideBorderX.getHeight() / 2);
        imgBtnSelectSideBorderX.setTransform(true);
        imgBtnSelectSideBorderX.setChecked(true);

        xSideImage = new Image(xDrawable);
        xSideImage.setSize(BoardLayout.getInstance().thumbGap, BoardLayout.getInstance().thumbGap);
        imgBtnSelectSideBorderX.addActor(xSideImage);

        // This local padding shadows the padding field. It is the margin around the side image:
        // with a thumbSize of 120 and a thumbGap of 60, it is 30, and the image sits at x = 90.
        float padding = (BoardLayout.getInstance().thumbSize - xSideImage.getWidth()) / 2;
        xSideImage.setPosition(padding * 3, BoardLayout.getInstance().thumbSize / 2 - xSideImage.getHeight() / 2);

        AppLog.logDebug("imgSelectSideX: x = " + xSideImage.getX() + ", y = " + xSideImage.getY());

        imgBtnSelectSideBorderO = new ImageButton(sideButtonStyle);
        imgBtnSelectSideBorderO.setSize(BoardLayout.getInstance().thumbSize, BoardLayout.getInstance().thumbSize);
        imgBtnSelectSideBorderO.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("imgBtnSelectSideBorderO touchDown, is checked O = "
                        + imgBtnSelectSideBorderO.isChecked() + ", X = " + imgBtnSelectSideBorderX.isChecked());

                SoundManager.getInstance().playClickSound();
                imgBtnSelectSideBorderO.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                // Mirror of the X handler: O's state at touch down decides which side is stored,
                // and its own toggle on release completes the flip.
                if (imgBtnSelectSideBorderX != null) {
                    if (imgBtnSelectSideBorderO.isChecked()) {
                        imgBtnSelectSideBorderX.setChecked(true);
                        GameSettings.getInstance().setSide(PlayerSide.CROSS);
                    } else {
                        imgBtnSelectSideBorderX.setChecked(false);
                        GameSettings.getInstance().setSide(PlayerSide.NOUGHT);
                    }
                }

                return true;
            }
        });
        imgBtnSelectSideBorderO.setTransform(true);
        table.add(imgBtnSelectSideBorderO).height(BoardLayout.getInstance().thumbSize).right();

        table.row();

        imgBtnSelectSideBorderO.setChecked(false);

        oSideImage = new Image(oDrawable);
        oSideImage.setSize(BoardLayout.getInstance().thumbGap, BoardLayout.getInstance().thumbGap);
        oSideImage.setOrigin(Align.center);
        // The y of padding centers the image like the X side: with the same numbers, 30 equals 60
        // - 30.
        oSideImage.setPosition(padding * 3, padding);
        imgBtnSelectSideBorderO.addActor(oSideImage);


        // restore the saved side selection

        if (GameSettings.getInstance().getSide() == PlayerSide.CROSS) {
            imgBtnSelectSideBorderX.setChecked(true);
            imgBtnSelectSideBorderO.setChecked(false);
        } else {
            imgBtnSelectSideBorderX.setChecked(false);
            imgBtnSelectSideBorderO.setChecked(true);
        }
    }

    /**
     * Built anew on each show() with the three pre-game icons.
     */
    protected void createUnlockDialog() {
        unlockDialog = new UnlockDialog();
        unlockDialog.build(
                ResourcesManager.preGameIcPaySmall,
                ResourcesManager.preGameIcPlay,
                ResourcesManager.preGameIcClose);
    }

    /**
     * Draws the first-move choice. X and O reuse the side images' drawables, so they follow set
     * changes. XO places both markers in firstStepGroup. The group is emptied on every call, so it
     * shows nothing for the other cases even though it stays attached. A value outside the three
     * cases leaves the image as it was.
     */
    protected void updateFirstStep() {
        AppLog.logDebug("initFirstStepImg imgSelectSideX.getDrawable() = " + xSideImage.getDrawable());

        // Sized before the switch so the final centering uses this size.
        imgCurrStep.setSize(BoardLayout.getInstance().knobSize, BoardLayout.getInstance().knobSize);

        firstStepGroup.clear();

        switch (GameSettings.getInstance().getFirstStep()) {
            case O:
                imgCurrStep.setDrawable(oSideImage.getDrawable());
                break;
            case XO:
                imgCurrStep.setDrawable(null);

                firstStepX.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getCheckerSet().getPrimaryMarker()));
                firstStepX.setSize(BoardLayout.getInstance().knobSize, BoardLayout.getInstance().knobSize);
                firstStepX.setX(BoardLayout.getInstance().stripeWidth / 2 - firstStepX.getWidth() / 2f);
                firstStepX.setY((BoardLayout.getInstance().stripeHeight - firstStepX.getHeight()) / 2f);

                firstStepGroup.add(firstStepX);
                firstStepO.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getCheckerSet().getSecondaryMarker()));
                firstStepO.setSize(BoardLayout.getInstance().knobSize, BoardLayout.getInstance().knobSize);
                firstStepO.setX(BoardLayout.getInstance().stripeWidth / 2 - firstStepO.getWidth() / 2f);
                firstStepO.setY((BoardLayout.getInstance().stripeHeight - firstStepO.getHeight()) / 2f);

                firstStepGroup.add(firstStepO);
                // Centers the two-knob group on the button: with a button width of 600 and a group
                // width of 200, x = 200.
                firstStepGroup.setX(imgBtnSelectStep.getWidth() / 2f - firstStepGroup.getWidth() / 2);

                imgBtnSelectStep.addActor(firstStepGroup);
                break;
            case X:
                imgCurrStep.setDrawable(xSideImage.getDrawable());
                break;
        }

        AppLog.logDebug("initFirstStepImg imgCurrStep w = " + imgCurrStep.getWidth());
        imgCurrStep.setPosition(BoardLayout.getInstance().stripeWidth / 2 - imgCurrStep.getWidth() / 2f,
                (BoardLayout.getInstance().stripeHeight - imgCurrStep.getHeight()) / 2f);
    }

    protected void createLockBadges() {
        boardLockBadge = new Image(ResourcesManager.getInstance().getPreGameIcLock());
        boardLockBadge.setSize(BoardLayout.getInstance().tinyScale, BoardLayout.getInstance().tinyScale);

        setLockBadge = new Image(ResourcesManager.getInstance().getPreGameIcLock());
        setLockBadge.setSize(BoardLayout.getInstance().tinyScale, BoardLayout.getInstance().tinyScale);
    }

    /**
     * Places the icon in the top left corner for left-to-right languages and the top right for
     * right-to-left ones. It starts hidden and is added straight to the stage, outside the header
     * table.
     */
    protected void createUnlockIcon() {
        TextureRegion unlockMarker = ResourcesManager.getInstance().preGameIcUnlock;

        imgUnlock = new Image(unlockMarker);
        imgUnlock.setSize(BoardLayout.getInstance().ringHeight, BoardLayout.getInstance().ringHeight);

        if (Lang.isCurrentRtl()) {
            imgUnlock.setX(BoardLayout.referenceWidth - imgUnlock.getWidth() - BoardLayout.getInstance().pipSize);
        } else {
            imgUnlock.setX(BoardLayout.getInstance().pipSize);
        }

        imgUnlock.setY(BoardLayout.referenceHeight - imgUnlock.getHeight() - BoardLayout.getInstance().pipGap);
        imgUnlock.setOrigin(Align.center);
        imgUnlock.setVisible(false);

        imgUnlock.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                AppLog.logDebug("PreGame select imgUnlock");
                SoundManager.getInstance().playClickSound();

                showUnlockDialog();

                return true;
            }

        });

        stage.addActor(imgUnlock);
    }

    /**
     * Creates the start button centered horizontally at cellHeight. For example, a reference width
     * of 1080 and a listHeight of 500 give x = 290. The button is added to the stage by show(),
     * not here.
     */
    protected void createStartButton() {
        startButton = new TextButton(Lang.getString("game_start"), startTextStyle);
        startButton.setSize(BoardLayout.getInstance().listHeight, BoardLayout.getInstance().iconInset);
        startButton.setTransform(true);
        startButton.setOrigin(Align.center);
        startButton.getLabel().setColor(Color.valueOf(game.startTextColor));
        startButton.getLabel().setFontScale(FontScaleRatios.titleRatio);
        startButton.getLabel().setOrigin(Align.center);

        startButton.setPosition((BoardLayout.referenceWidth - startButton.getWidth()) / 2, BoardLayout.getInstance().cellHeight);
        startButton.addListener(new InputListener() {
            /**
             * Called when a mouse, touch or pen button goes down over this listener.
             */
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                startButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear))
                );

                onStartClicked();

                return true;
            }
        });
    }

    @Override
    public void show() {
        AppLog.logDebug("pregame show start");

        createUnlockDialog();

        boardTable = createBackgroundTable();

        headerTable = createHeader();

        buildLayout(headerTable);

        createStartButton();

        stage.addActor(boardTable);
        stage.addActor(headerTable);
        stage.addActor(startButton);

        createUnlockIcon();

        refreshBoardState();

        AppLog.logDebug("pregame show end");
    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the solid textures after the base scene has released its own resources.
        for (Texture texture : styleTextures) texture.dispose();
    }

    /**
     * Entry point for unlock results. The debug log includes the calling thread's name. The actual
     * work is posted as a runnable through Logger.INSTANCE instead of running inside this call.
     */
    public void onDialogUnlockResult(Boolean isUnlocked, Set<? extends ItemType> purchasedTypes) {
        if (AppLog.enabled) {
            UnlockDialog.UnlockType currUnlockType = unlockType;
            String currThread = Thread.currentThread().getName();
            AppLog.logDebug("PreGame onDialogUnlockResult isUnlocked = " + isUnlocked + ", currUnlockType = " + currUnlockType + ", purchasedTypes= " + purchasedTypes + ", currThread = " + currThread);
        }

        Logger.INSTANCE.postRunnable(() -> processUnlockResult(isUnlocked, purchasedTypes));
    }

    @Override
    public void onBackPressed() {
        SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
    }

    protected void selectBoardSide(boolean isRight) {
        if (isRight) {
            GameSettings.getInstance().setBoardSize(GameSettings.getInstance().getBoardSize().next(false));
        } else {
            GameSettings.getInstance().setBoardSize(GameSettings.getInstance().getBoardSize().previous(false));
        }

        refreshBoardState();
    }

    /**
     * There are three outcomes. A locked start button opens the unlock dialog. A start with the
     * rate prompt already shown or turned off loads the game. Otherwise the rate prompt is shown
     * instead of starting: the platform rate flow if the user has agreed, after which the next tap
     * starts the game, or the in-game RateDialog, whose callback starts the game.
     */
    protected void onStartClicked() {
        if (startButton.getStyle() == lockedTextStyle) {
            showUnlockDialog();
        } else if (rateFlowShown || !GameSettings.getInstance().isShowRateMeDialogInPreGame()) {
            AppLog.logDebug("onStartClicked loading game.");

            ServiceManager.getInstance().serviceApi.sendGameSettings(collectStartParams());

            SceneManager.getInstance().changeScene(SceneManager.SceneType.GAME);
        } else {
            if (GameSettings.getInstance().isUserAgreedFlag()) {
                ServiceManager.getInstance().serviceApi.showRateFlow();
                rateFlowShown = true;
            } else {
                new RateDialog().show(stage, this::onStartConfirmed);
            }
        }
    }

    /**
     * Stops the pulse but leaves the icon visible, records which content to unlock, and opens the
     * dialog with a ScreenRelayListener built on this screen.
     */
    protected void showUnlockDialog() {
        imgUnlock.clearActions();

        unlockType = selectedUnlockType();

        unlockDialog.show(unlockType, new ScreenRelayListener(this));

        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PRE_GAME_IC_UNLOCK);
    }

    /**
     * Shows the current board's name and then evaluates its lock.
     */
    protected void updateBoardButton() {
        BoardSize currentBoard = GameSettings.getInstance().getBoardSize();
        boardButton.getLabel().setText(currentBoard.getDisplayName());

        BoardSize firstBoard = BoardSize.defaultBoard();

        // wins are counted on the previous board; the first board counts its own wins
        BoardSize localBoardSize = currentBoard != firstBoard ? currentBoard.previous(false) : firstBoard;

        updateBoardUnlockState(localBoardSize);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
