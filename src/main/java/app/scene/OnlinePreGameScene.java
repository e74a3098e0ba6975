/*
 * Builds the settings screen shown before an online game and hands the chosen values to the online
 * multiplayer scene. show() creates the unlock dialog, the background table, a shared button
 * style, the header table filled by buildLayout, and the start button, then adds them to the
 * stage. The rounds and timeout values live only in the text of their buttons: cycleValue steps
 * through fixed arrays and writes the new number back as text. onStartClicked parses that text
 * into GameSettings. createButtonStyle has to run before buildLayout, because the rounds and
 * timeout rows read buttonStyle.
 */
package app.scene;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import app.ads.SoundManager;
import app.ads.SceneManager;

import app.checker.BoardLayout;
import app.checker.FontScaleRatios;

import app.debug.AppLog;

import app.game.GameSettings;
import app.game.Lang;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Экран настроек перед онлайн-игрой.
 */
public class OnlinePreGameScene extends PreGameScreen {
    /** Варианты числа раундов. */
    private int[] roundOptions = new int[]{3, 5, 7, 9, 10, 15, 20};
    /** Кнопка выбора раундов. */
    private TextButton roundsButton;
    /** Варианты таймаута. */
    private int[] timeoutOptions = new int[]{20, 30, 40, 60};
    /** Кнопка выбора таймаута. */
    private TextButton timeoutButton;
    /** Стиль кнопок. */
    private TextButton.TextButtonStyle buttonStyle;
    /** Текстура фона кнопок. */
    private Texture buttonTexture;

    /**
     * Only the scene type goes to the parent here; every widget is built later in show().
     */
    public OnlinePreGameScene() {
        super(SceneManager.SceneType.ONLINE_PRE_GAME);
    }

    /** Добавляет строку с выбором раундов. */
    private void addRoundsRow(Table table) {
        // For right-to-left-only languages the bare localized word is shown; otherwise
        // Lang.combine adds a ":" to it.
        String roundsText = Lang.isRtlOnly() ? Lang.getString("rounds") : Lang.combine(Lang.getString("rounds"), ":");
        Label roundsLabel = new Label(roundsText, titleStyle);
        roundsLabel.setFontScale(FontScaleRatios.dialogRatio);
        table.add(roundsLabel).expandX().center().colspan(2).padBottom(12f);
        table.row();

        // The button starts on the first option, 3. Its label is the only store of the choice, and
        // both cycleValue and onStartClicked parse it back.
        roundsButton = new TextButton(String.valueOf(roundOptions[0]), buttonStyle);
        // Transform has to be on for the scale actions below to show on this group. The centred
        // origin makes the press shrink toward the middle, and the listener also uses it to split
        // the button into halves.
        roundsButton.setTransform(true);
        roundsButton.setOrigin(Align.center);
        roundsButton.getLabel().setOrigin(Align.center);
        roundsButton.getLabel().setFontScale(FontScaleRatios.dialogTitleRatio);
        roundsButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                // Press feedback: the button scales to 0.9 over 0.05 s, then back to 1 over
                // another 0.05 s.
                roundsButton.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                    )
                );
                // Touches right of the origin step forward, left step back. setOrigin(Align.center) puts the
                // origin at the centre, so each half of the button acts as one arrow.
                cycleValue(roundsButton, roundOptions, x > roundsButton.getOriginX());
                // Returning true claims the touch, so the value changes on press rather than on
                // release.
                return true;
            }
        });
        // Two arrow images become child actors of the button, one for each direction.
        roundsButton.addActor(createArrowImage(true));
        roundsButton.addActor(createArrowImage(false));
        // colspan(2) lets the single button span both columns of the settings table, so it is
        // centred like the label above it.
        table.add(roundsButton).colspan(2).center().padBottom(BoardLayout.getInstance().knobGap);
        table.row();
    }

    /** Добавляет строку с выбором таймаута. */
    private void addTimeoutRow(Table table) {
        Label timeoutLabel = new Label(Lang.getString("pregame_turn_timeout"), titleStyle);
        timeoutLabel.setFontScale(FontScaleRatios.dialogRatio);
        table.add(timeoutLabel).expandX().center().colspan(2).padBottom(12f);
        table.row();

        // Unlike rounds, the timeout button starts on the second option, 30, not the first.
        timeoutButton = new TextButton(String.valueOf(timeoutOptions[1]), buttonStyle);
        timeoutButton.setTransform(true);
        timeoutButton.setOrigin(Align.center);
        timeoutButton.getLabel().setOrigin(Align.center);
        timeoutButton.getLabel().setFontScale(FontScaleRatios.dialogTitleRatio);
        timeoutButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                timeoutButton.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                    )
                );
                // x is local to the button, so any x past the centred origin means the right half
                // and steps forward.
                cycleValue(timeoutButton, timeoutOptions, x > timeoutButton.getOriginX());
                return true;
            }
        });
        timeoutButton.addActor(createArrowImage(true));
        timeoutButton.addActor(createArrowImage(false));
        table.add(timeoutButton).colspan(2).center().padBottom(BoardLayout.getInstance().knobGap);
        table.row();
    }

    /** Собирает строки настроек. */
    @Override
    protected void buildLayout(Table table) {
        // The rows appear in this call order. The two rows defined in this class come last, and
        // each ends its label and its button with table.row().
        createLockBadges();
        addSideSelectRow(table);
        addBoardRow(table);
        addSetRow(table);
        addColorRow(table);
        addBackgroundRow(table);
        addRoundsRow(table);
        addTimeoutRow(table);
    }

    /** Переходит к онлайн-мультиплееру. */
    @Override
    public void onBackPressed() {
        // Back goes to the multiplayer scene with no data, whereas a start passes Boolean.TRUE.
        openMultiplayer();
    }

    /** Переходит к онлайн-мультиплееру. */
    private void openMultiplayer() {
        SceneManager.getInstance().changeScene(SceneManager.SceneType.ONLINE_MULTIPLAYER);
    }

    /**
     * Переключает значение кнопки на следующее или предыдущее из списка по кругу.
     * Если текущее значение не найдено, отсчёт идёт от первого элемента.
     */
    private void cycleValue(TextButton button, int[] options, boolean forward) {
        // The current value is parsed from the button text, which only ever holds numbers written
        // by this class.
        int current = Integer.valueOf(button.getText().toString());
        // If the text is not found, index stays 0. Stepping forward then gives options[1], and
        // stepping back gives the last option.
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == current) {
                index = i;
                break;
            }
        }
        int next;
        // Worked case with the rounds array: from 20 the index is 6, forward makes 7, which equals
        // the length, so it wraps to 3. From 3 backward the index becomes -1, so it wraps to 20.
        if (forward) {
            index++;
            next = index == options.length ? options[0] : options[index];
        } else {
            index--;
            next = index < 0 ? options[options.length - 1] : options[index];
        }
        button.setText(String.valueOf(next));
    }

    /** Обработка нажатия кнопки старта. */
    @Override
    protected void onStartClicked() {
        // A locked start is detected by style identity. In that case the unlock dialog opens and
        // no settings are saved.
        if (startButton.getStyle() == lockedTextStyle) {
            showUnlockDialog();
        } else {
            // The rounds value goes in through setOnlineRounds and the timeout through setOnlineTurnTimeout;
            // reading them back needs the matching getters.
            GameSettings.getInstance().setOnlineRounds(Integer.valueOf(roundsButton.getText().toString()));
            GameSettings.getInstance().setOnlineTurnTimeout(Integer.valueOf(timeoutButton.getText().toString()));
            // The board size chosen on this screen is copied as the room board.
            GameSettings.getInstance().setRoomBoard(GameSettings.getInstance().getBoardSize());
            SceneManager.getInstance().changeSceneWithData(SceneManager.SceneType.ONLINE_MULTIPLAYER, Boolean.TRUE);
        }
    }

    /** Создаёт стиль кнопки. */
    protected void createButtonStyle() {
        // The pixmap has the layout's stripe size and becomes the one background shared by both
        // selector buttons.
        Pixmap pix = new Pixmap(
            BoardLayout.getInstance().stripeWidth,
            BoardLayout.getInstance().stripeHeight,
            Pixmap.Format.RGBA8888
        );

        pix.setColor(Color.valueOf(theme.buttonColor));
        pix.setFilter(Pixmap.Filter.NearestNeighbour);
        // With blending off, the fill writes the theme colour as is, alpha included, instead of
        // mixing it with the pixmap's empty pixels.
        pix.setBlending(Pixmap.Blending.None);
        pix.fill();
        pix.fillRectangle(0, 0, pix.getWidth(), pix.getHeight());

        // The texture is kept in a field so dispose() can release it. The pixmap can be freed once
        // the texture has been built from it.
        buttonTexture = new Texture(pix, Pixmap.Format.RGBA8888, false);
        TextureRegion tex = new TextureRegion(buttonTexture);
        TextureRegionDrawable drawable = new TextureRegionDrawable(tex);
        pix.dispose();

        buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = drawable;
        buttonStyle.font = theme.getButtonFont();
        buttonStyle.fontColor = Color.valueOf(theme.buttonFontColor);
    }

    /**
     * The empty override keeps the parent's step from running on this screen.
     */
    @Override
    protected void updateFirstStep() {
        // Отключено для онлайн-режима.
    }

    /** Показывает сцену настроек и обновляет состояние иконки. */
    @Override
    public void show() {
        AppLog.logDebug("OnlinePreGameScene show");
        // Order matters here: the style comes before the layout that uses it, and the start button
        // is created after the layout. Stage order sets drawing order, with the background at the
        // back and the start button on top.
        createUnlockDialog();
        boardTable = createBackgroundTable();
        createButtonStyle();
        headerTable = createHeader();
        buildLayout(headerTable);
        createStartButton();

        stage.addActor(boardTable);
        stage.addActor(headerTable);
        stage.addActor(startButton);
        // The unlock icon is created after the main actors are on the stage, and refreshBoardState
        // runs last, once every widget exists.
        createUnlockIcon();
        refreshBoardState();
    }

    @Override
    public void dispose() {
        super.dispose();
        // The parent is disposed first, then the texture from createButtonStyle is released.
        buttonTexture.dispose();
    }
}
