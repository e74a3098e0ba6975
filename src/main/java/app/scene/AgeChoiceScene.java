/*
 * Builds a screen where the player picks an age from a scrolling list and a language from a
 * drop-down, then moves on to the next scene. show creates the background and calls buildLayout,
 * which builds the logo, title and list and then the continue button and scroll arrows; the arrows
 * depend on the scroll pane's final position. The language box is added last. A touch on continue
 * with an age selected stores the age, sends it as a setting and calls navigateNext, which may
 * start an asynchronous consent request whose answer comes back through onConsentResult on the
 * render thread. onLanguageChanged reuses the style objects kept in fields to swap fonts and
 * texts, and dispose frees the four textures this scene generates.
 */
package app.scene;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import app.ads.ConsentChecks;
import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;
import app.checker.BoardLayout;
import app.checker.FontScaleRatios;
import app.constants.AnalyticsEvent;
import app.constants.SettingsKey;
import app.platform.Logger;
import app.debug.AppLog;
import app.game.GameSettings;
import app.game.Lang;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

public class AgeChoiceScene extends BaseScene {

    private Table root;

    private Label titleLabel;
    private Container titleContainer;
    private List<Integer> ageList;
    private SelectBox<String> languageBox;
    private ScrollPane scrollPane;
    private Image logoImage;
    private Image upArrow;
    private Image downArrow;

    private TextButton continueButton;

    /**
     * The scroll pane listener compares the button's style by identity with inactiveButtonStyle to
     * tell whether the button is still showing its prompt, so these fields must keep the same
     * instances for the life of the scene.
     */
    private TextButton.TextButtonStyle inactiveButtonStyle;
    private TextButton.TextButtonStyle continueButtonStyle;
    private List.ListStyle listStyle;
    private Label.LabelStyle titleStyle;
    /**
     * Drives the repeated scroll steps while an arrow is held. Each touchDown cancels the previous
     * timer and creates a new one, because a cancelled java.util.Timer cannot be scheduled again.
     */
    private Timer scrollTimer;
    /**
     * Solid-colour textures built from pixmaps in buildLayout and buildContinueButton. This scene
     * owns them and frees them in dispose.
     */
    private Texture topTexture;
    private Texture midTexture;
    private Texture btnTexture;
    private Texture inactiveTexture;

    /**
     * Set when the consent request is issued. A later tap on continue then goes straight to the
     * consent scene instead of asking again.
     */
    private boolean consentRequested;

    public AgeChoiceScene() {
        super(SceneManager.SceneType.AGE_CHOICE);
    }

    /**
     * Actors are laid out top to bottom in reference coordinates. Each Y is derived from the actor
     * above it (logo, then title, then scroll pane), so these blocks must stay in this order.
     */
    private void buildLayout() {
        logoImage = new Image(ResourcesManager.getInstance().consentIcOwl);
        logoImage.setSize(BoardLayout.getInstance().menuHeight, BoardLayout.getInstance().titleHeight);
        // The logo is centred horizontally and then shifted 10 units to the left.
        logoImage.setX(BoardLayout.referenceWidth / 2.0f - logoImage.getWidth() / 2 - 10);
        logoImage.setY(BoardLayout.referenceHeight - BoardLayout.getInstance().topHeight - logoImage.getHeight());

        titleStyle = new Label.LabelStyle();
        titleStyle.font = UiTheme.regularFont();
        titleStyle.fontColor = Color.valueOf(UiTheme.titleColor);
        titleLabel = new Label(Lang.getString("age_choice_main_title"), titleStyle);
        titleLabel.setFontScale(FontScaleRatios.primaryRatio);
        titleLabel.setOrigin(Align.center);

        titleContainer = new Container();
        titleContainer.align(Align.center);
        titleContainer.setActor(titleLabel);
        titleContainer.setX((BoardLayout.referenceWidth - titleContainer.getWidth()) / 2.0f);
        titleContainer.setY(logoImage.getY() - BoardLayout.getInstance().bottomMargin - (titleLabel.getHeight() / 2));

        // solid-colour drawables for the list background and its selection
        Pixmap topPixmap = new Pixmap(BoardLayout.getInstance().boardWidthLarge, BoardLayout.getInstance().iconSize, Pixmap.Format.RGBA8888);
        topPixmap.setColor(Color.valueOf(UiTheme.logoBackground));
        topPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        topPixmap.setBlending(Pixmap.Blending.None);
        topPixmap.fill();
        topPixmap.fillRectangle(0, 0, topPixmap.getWidth(), topPixmap.getHeight());
        topTexture = new Texture(topPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion topRegion = new TextureRegion(topTexture);
        TextureRegionDrawable topDrawable = new TextureRegionDrawable(topRegion);
        topPixmap.dispose();
        Pixmap midPixmap = new Pixmap(BoardLayout.getInstance().boardWidthLarge, BoardLayout.iconSize, Pixmap.Format.RGBA8888);
        midPixmap.setColor(Color.valueOf(UiTheme.listSelection));
        midPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        midPixmap.setBlending(Pixmap.Blending.None);
        midPixmap.fill();
        midPixmap.fillRectangle(0, 0, midPixmap.getWidth(), midPixmap.getHeight());
        midTexture = new Texture(midPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion midRegion = new TextureRegion(midTexture);
        TextureRegionDrawable midDrawable = new TextureRegionDrawable(midRegion);
        midPixmap.dispose();

        // The style is kept as a field so onLanguageChanged can swap its font without rebuilding
        // the list.
        listStyle = new List.ListStyle();
        listStyle.font = UiTheme.listFont();
        listStyle.fontColorUnselected = Color.valueOf(UiTheme.listFontUnselected);
        listStyle.fontColorSelected = Color.valueOf(UiTheme.listFontSelected);
        listStyle.background = topDrawable;
        listStyle.selection = midDrawable;
        listStyle.down = midDrawable;

        ageList = new List(listStyle);

        // One entry per age from minAge up to 99; if minAge is 100 or more the size is zero
        // or negative and the array cannot be built. With minAge 10 the list holds 90 entries,
        // 10 through 99.
        int availableAges = 100 - GameSettings.getInstance().minAge;

        // With minAge 13 the array has 87 slots, where items[0] is 13 and items[86] is 99.
        Integer[] items = new Integer[availableAges];
        for (int i = 0; i < availableAges; i++) {
            items[i] = GameSettings.getInstance().minAge + i;
        }
        ageList.setItems(items);
        // Index -1 leaves nothing selected, so the continue button treats the age as unchosen
        // until the player touches an entry.
        ageList.setSelectedIndex(-1);
        ageList.setAlignment(Align.center);
        // This scales the BitmapFont's shared data rather than a copy, which is why hide sets the
        // scale back to 1.
        ageList.getStyle().font.getData().setScale(FontScaleRatios.tertiaryRatio);

        ageList.pack();

        Container<List<Integer>> listContainer = new Container<>(ageList);
        listContainer.setSize(BoardLayout.getInstance().boardWidthLarge, BoardLayout.getInstance().contentWidth);
        listContainer.pack();

        Skin skin = ResourcesManager.getInstance().getSkin();
        scrollPane = new ScrollPane(listContainer, skin);
        scrollPane.setSize(BoardLayout.getInstance().boardWidthLarge, BoardLayout.getInstance().contentWidth);

        scrollPane.setX((BoardLayout.referenceWidth - scrollPane.getWidth()) / 2.0f);
        scrollPane.setY(titleContainer.getY() - scrollPane.getHeight() - BoardLayout.getInstance().panelHeight);
        scrollPane.setBounds(scrollPane.getX(), scrollPane.getY(), scrollPane.getWidth(), scrollPane.getHeight());

        scrollPane.setSmoothScrolling(false);
        scrollPane.setScrollbarsVisible(true);

        // disable horizontal (x) scrolling, but only enable vertical (y)
        scrollPane.setScrollingDisabled(true, false);

        // Every event that reaches the scroll pane, not only touches, re-checks the state. Once an
        // age is selected and the button still has the inactive style, the button switches to its
        // active look. Returning false leaves the event unhandled, so it can still reach the list.
        scrollPane.addListener(new EventListener() {
            @Override
            public boolean handle(Event event) {
                if (ageList.getSelectedIndex() != -1 && continueButton.getStyle() == inactiveButtonStyle)
                    showContinueState();
                return false;
            }
        });

        buildContinueButton();
        buildScrollArrows();
    }

    /**
     * This runs after every other actor has been added in show, so the drop-down is drawn above
     * them.
     */
    private void buildLanguageBox() {
        languageBox = new SelectBox<>(ResourcesManager.getInstance().getSkin(), "default");

        // bottom-left
        languageBox.setAlignment(Align.bottomLeft);
        languageBox.setSize(BoardLayout.footerHeight, BoardLayout.dotSize);
        // The X places the box's right edge gapMedium inside the reference width. The Y hangs it
        // below the top edge by dotSize plus rowHeightU.
        languageBox.setX(BoardLayout.referenceWidth - languageBox.getWidth() - BoardLayout.gapMedium);
        languageBox.setY(BoardLayout.referenceHeight - BoardLayout.getInstance().dotSize - BoardLayout.rowHeightU);
        languageBox.getStyle().font = UiTheme.selectFont();
        languageBox.getStyle().font.getData().setScale(FontScaleRatios.captionRatio);
        languageBox.getStyle().listStyle.font.getData().setScale(FontScaleRatios.captionRatio);

        // first updateLangCodes, then init the items from the lang selection
        Lang.updateLangCodes();

        // The items are built in the same order as getAvailableLanguages, so the handler below can
        // map the selected index straight back to a Language.
        Lang.Language[] languages = Lang.getAvailableLanguages();
        String[] items = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            items[i] = languages[i].getDisplayName();
        }
        languageBox.setItems(items);
        // The box shows the active language; a touch on it reacts to the language it shows.
        languageBox.setSelected(Lang.getLanguage().getDisplayName());

        languageBox.addListener(new EventListener() {
            @Override
            public boolean handle(Event event) {

                AppLog.logDebug("AgeScene changed event = " + event.toString());

                // react only to touch-down events or events of the change type
                if (!(event.toString().toLowerCase().equalsIgnoreCase(InputEvent.Type.touchDown.toString())
                        || event instanceof ChangeListener.ChangeEvent))
                    return false;

                AppLog.logDebug("AgeScene changed handle touchDown");
                // The analytics event is sent for every touch or change event that passes the
                // filter, even when the language does not change.
                ServiceManager.getInstance().serviceApi.trackEvent(AnalyticsEvent.AGE_CHOICE_LANG);

                String selected = languageBox.getSelected();
                // Only a selection that isLanguage does not report as already active triggers a
                // switch. Otherwise the event is just marked handled.
                if (selected != null && !Lang.isLanguage(selected)) {
                    // This lookup relies on getAvailableLanguages returning the same order and
                    // length it did when the items were filled.
                    Lang.Language selectedCode = Lang.getAvailableLanguages()[languageBox.getSelectedIndex()];
                    boolean RELOAD_FONTS = Lang.isIncompatible(selectedCode);

                    Lang.Language currCode = Lang.getLanguage();

                    AppLog.logDebug("AgeScene RELOAD FONTS = " + RELOAD_FONTS + ", selectedCode = " + selectedCode + ", currCode = " + currCode);
                    // setLanguage runs before reloadOnLanguageChange and onLanguageChanged, so
                    // both see the new language. Fonts are reloaded only when isIncompatible
                    // reports the selected language.
                    Lang.setLanguage(selectedCode);
                    if (RELOAD_FONTS)
                        ResourcesManager.getInstance().reloadOnLanguageChange();

                    onLanguageChanged();
                }
                return true;
            }
        });

        stage.addActor(languageBox);
    }

    /**
     * Receives the result of requestConsent, which may arrive off the render thread.
     * Logger.instance.post hands the scene switch to the render thread. Being static, the callback
     * holds no reference to this scene.
     */
    private static void onConsentResult(final Boolean consent) {
        AppLog.logInfo("AgeChoice request consent UMP got res: " + consent);
        Logger.instance.post(() -> {
            continueAfterConsent(consent);
        });
    }

    private static void continueAfterConsent(final Boolean consent) {
        // Clearing the global libgdx Timer drops the pending 15-second task from navigateNext
        // before the scene changes, so that task cannot touch this scene's button afterwards.
        com.badlogic.gdx.utils.Timer.instance().clear();

        // A true result leads to the main menu, and a false result leads to the consent scene.
        if (consent) {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
        } else {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.CONSENT);
        }
    }

    private void onLanguageChanged() {

        AppLog.logDebug("AgeScene onLangChanged");

        // The layout is refreshed first. The fonts from UiTheme are then fetched again and put on
        // each retained style, because a reload may have produced new font objects.
        BoardLayout.getInstance().refreshLayout();

        titleStyle.font = UiTheme.regularFont();
        continueButtonStyle.font = UiTheme.regularFont();
        inactiveButtonStyle.font = UiTheme.regularFont();
        listStyle.font = UiTheme.listFont();

        // select box fonts
        languageBox.getStyle().font = UiTheme.selectFont();
        languageBox.getStyle().listStyle.font = UiTheme.selectFont();
        // Scales are set again after the swap, since newly fetched fonts carry their own scale
        // data. The values match those used in buildLayout and buildLanguageBox.
        languageBox.getStyle().font.getData().setScale(FontScaleRatios.captionRatio);
        languageBox.getStyle().listStyle.font.getData().setScale(FontScaleRatios.captionRatio);
        listStyle.font.getData().setScale(FontScaleRatios.tertiaryRatio);

        // update all components
        titleLabel.setStyle(titleStyle);
        titleLabel.setText(Lang.getString("age_choice_main_title"));
        titleLabel.setFontScale(FontScaleRatios.primaryRatio);

        // The button follows the current selection: with no age chosen it gets the inactive style
        // and the translated prompt at bodyRatio, and otherwise it gets the active look.
        if (ageList.getSelectedIndex() == -1) {
            continueButton.setStyle(inactiveButtonStyle);
            continueButton.getLabel().setFontScale(FontScaleRatios.bodyRatio);
            continueButton.getLabel().setText(Lang.getString("age_choice_select_to_continue"));
        } else {
            showContinueState();
        }

        AppLog.logDebug("AGE: onLangChanged, lblMainTitle.getStyle().font = " + titleLabel.getStyle().font);
        // This forces the title container to lay out again for the new text and font size.
        titleContainer.invalidateHierarchy();
    }

    /**
     * There are three outcomes. If detectRegion returns false, the scene goes to the main menu. If
     * a consent request was already made, or the UMP dialog is not needed, it goes to the consent
     * scene. Otherwise it requests consent once and waits for the callback.
     */
    private void navigateNext() {

        if (GameSettings.getInstance().detectRegion()) {
            if (consentRequested || !ConsentChecks.INSTANCE.isUmpDialogNeeded()) {
                SceneManager.getInstance().changeScene(SceneManager.SceneType.CONSENT);
            } else {
                AppLog.logInfo("AgeChoice request consent UMP");
                consentRequested = true;
                // The Kotlin function type expects a Unit result, so the lambda returns
                // Unit.INSTANCE after forwarding the answer.
                ServiceManager.getInstance().serviceApi.requestConsent(consent -> { onConsentResult(consent); return Unit.INSTANCE; });
                // make the button usable again after 15 seconds
                com.badlogic.gdx.utils.Timer.instance().scheduleTask(new com.badlogic.gdx.utils.Timer.Task() {
                    @Override
                    public void run() {
                        try {
                            continueButton.setTouchable(Touchable.enabled);
                            continueButton.getLabel().setText(Lang.getString("continue"));
                        } catch (Exception ex) {
                        }
                    }
                }, 15.0F);
            }
        } else {
            SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU);
        }
    }

    /**
     * Puts the button in its active look, with the continue style, secondaryRatio scale and
     * translated text. The scroll pane listener and onLanguageChanged both call it.
     */
    private void showContinueState() {
        continueButton.setStyle(continueButtonStyle);
        continueButton.getLabel().setFontScale(FontScaleRatios.secondaryRatio);
        continueButton.getLabel().setText(Lang.getString("continue"));
    }

    /**
     * Both arrows use the same image, rotated -90 and 90 degrees. They are placed just above and
     * just below the scroll pane, so this must run after the pane's position is set.
     */
    private void buildScrollArrows() {
        upArrow = new Image(ResourcesManager.getInstance().consentIcArrow);
        upArrow.setSize(BoardLayout.getInstance().tinyGap, BoardLayout.getInstance().smallGap);
        upArrow.setRotation(-90);
        upArrow.setX(BoardLayout.referenceWidth / 2f - BoardLayout.getInstance().smallGap / 2);
        upArrow.setY(scrollPane.getY() + scrollPane.getHeight() + BoardLayout.getInstance().tinyGap + BoardLayout.getInstance().hairlineGap);

        upArrow.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A 0.05-second grow to 1.2 and a 0.05-second return to 1 give quick visual
                // feedback on the press.
                upArrow.addAction(sequence(
                        scaleTo(1.2f, 1.2f, 0.05f, Interpolation.linear),
                        scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ));

                // task runnable to update the list selection
                if (scrollTimer != null) scrollTimer.cancel();
                scrollTimer = new Timer();
                // Starts after 1 ms and repeats every 300 ms while the arrow is held; it runs on a
                // java.util.Timer thread, which hands each step to the render thread.
                scrollTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.instance.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each tick moves the view up by iconSize times 1.71, but only
                                // once an age is selected. For example, with iconSize 40 the view
                                // moves 68.4 units every 300 ms. ScrollPane.setScrollY clamps the
                                // value at 0.
                                if (ageList.getSelectedIndex() >= 0) {
                                    scrollPane.setScrollY((scrollPane.getScrollY() - BoardLayout.getInstance().iconSize * 1.71f));
                                }
                            }
                        });
                    }
                }, 1, 300); // delay to milliseconds
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Releasing the arrow cancels the timer, which stops further steps.
                if (scrollTimer != null) scrollTimer.cancel();
            }
        });


        downArrow = new Image(ResourcesManager.getInstance().consentIcArrow);
        downArrow.setSize(BoardLayout.getInstance().tinyGap, BoardLayout.getInstance().smallGap);
        downArrow.setRotation(90);
        // The down arrow sits half a smallGap to the right of centre, while the up arrow sits the
        // same distance to the left.
        downArrow.setX(BoardLayout.referenceWidth / 2f + BoardLayout.getInstance().smallGap / 2);
        downArrow.setY(scrollPane.getY() - BoardLayout.getInstance().tinyGap - BoardLayout.getInstance().hairlineGap);

        downArrow.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                downArrow.addAction(sequence(
                        scaleTo(1.2f, 1.2f, 0.05f, Interpolation.linear),
                        scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ));

                // task runnable to update the list selection
                if (scrollTimer != null) scrollTimer.cancel();
                scrollTimer = new Timer();
                scrollTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.instance.post(new Runnable() {
                            @Override
                            public void run() {
                                // The down step moves the view whether or not an age is selected.
                                // When the last entry is selected, the view jumps back to the top;
                                // with minAge 10 the last entry is index 89, age 99.
                                scrollPane.setScrollY(scrollPane.getScrollY() + (BoardLayout.getInstance().iconSize * 1.71f));
                                if (ageList.getSelectedIndex() == (ageList.getItems().size - 1)) {
                                    scrollPane.setScrollY(0); // scroll to start
                                } else if (ageList.getSelectedIndex() >= 0) {

                                }
                            }
                        });
                    }
                }, 1, 300); // delay to milliseconds
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // As with the up arrow, lifting the finger stops the repeating steps.
                if (scrollTimer != null) scrollTimer.cancel();
            }
        });
    }

    private void buildContinueButton() {
        // The active and inactive backgrounds are both listHeight by iconInset, the same size the
        // button is given below, so the drawables fill it exactly.
        Pixmap btnPixmap = new Pixmap(BoardLayout.getInstance().listHeight, BoardLayout.getInstance().iconInset, Pixmap.Format.RGBA8888);
        btnPixmap.setColor(Color.valueOf(UiTheme.buttonBackground));
        btnPixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        btnPixmap.setBlending(Pixmap.Blending.None);
        btnPixmap.fill();
        btnPixmap.fillRectangle(0, 0, btnPixmap.getWidth(), btnPixmap.getHeight());
        btnTexture = new Texture(btnPixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion btnRegion = new TextureRegion(btnTexture);
        TextureRegionDrawable btnDrawable = new TextureRegionDrawable(btnRegion);
        btnPixmap.dispose();

        continueButtonStyle = new TextButton.TextButtonStyle();
        continueButtonStyle.up = btnDrawable;
        continueButtonStyle.font = UiTheme.regularFont();
        continueButtonStyle.fontColor = Color.valueOf(UiTheme.buttonFontColor);

        Pixmap inactivePixmap = new Pixmap(BoardLayout.getInstance().listHeight, BoardLayout.getInstance().iconInset, Pixmap.Format.RGBA8888);
        inactivePixmap.setColor(Color.valueOf(UiTheme.inactiveButtonBackground));
        inactivePixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        inactivePixmap.setBlending(Pixmap.Blending.None);
        inactivePixmap.fill();
        inactivePixmap.fillRectangle(0, 0, inactivePixmap.getWidth(), inactivePixmap.getHeight());
        inactiveTexture = new Texture(inactivePixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion inactiveRegion = new TextureRegion(inactiveTexture);
        TextureRegionDrawable inactiveDrawable = new TextureRegionDrawable(inactiveRegion);
        inactivePixmap.dispose();

        inactiveButtonStyle = new TextButton.TextButtonStyle();
        inactiveButtonStyle.up = inactiveDrawable;
        inactiveButtonStyle.font = UiTheme.regularFont();
        inactiveButtonStyle.fontColor = Color.valueOf(UiTheme.buttonFontColor);


        // The button starts in the active style with the continue text even though nothing is
        // selected. The first touch without a selection switches it to the inactive prompt.
        continueButton = new TextButton(Lang.getString("continue"), continueButtonStyle);
        continueButton.setSize(BoardLayout.getInstance().listHeight, BoardLayout.getInstance().iconInset);
        // The existing comment is right that scaling applies to the whole button. Together with
        // the centred origin, this makes the press animation shrink the button about its middle.
        continueButton.setTransform(true); // apply scaling transforms to the button, not just label/font
        continueButton.setOrigin(Align.center); // scale around the center
        continueButton.getLabel().setColor(Color.valueOf(UiTheme.buttonFontColor));
        continueButton.getLabel().setFontScale(FontScaleRatios.secondaryRatio);
        continueButton.setPosition((BoardLayout.referenceWidth - continueButton.getWidth()) / 2.0f, BoardLayout.getInstance().cellHeight);
        continueButton.getLabel().setAlignment(Align.center);

        continueButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                continueButton.addAction(sequence(
                        scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ));

                if (ageList.getSelectedIndex() == -1) {
                    continueButton.setStyle(inactiveButtonStyle);
                    continueButton.getLabel().setFontScale(FontScaleRatios.bodyRatio);
                    continueButton.getLabel().setText(Lang.getString("age_choice_select_to_continue"));
                } else {
                    // Disabling touch means later taps cannot store the age again or start a
                    // second navigation. The button becomes usable again only through the timed
                    // task in navigateNext.
                    continueButton.setTouchable(Touchable.disabled);
                    continueButton.getLabel().setText(Lang.getString("loading"));
                    // update age settings
                    GameSettings.getInstance().setAge(ageList.getSelected() != null ? ageList.getSelected() : 1);
                    // The age is stored as a string setting and then sent before navigation.
                    SettingsKey.AGE.setValue(GameSettings.getInstance().getAge() + "");
                    ServiceManager.getInstance().serviceApi.updateSetting(SettingsKey.AGE);
                    navigateNext();
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // back is ignored on this screen
    }

    @Override
    public void show() {
        AppLog.logDebug("ageChoice show");

        // The background table is added first so the other actors draw over it. buildLayout must
        // run before the addActor calls because it creates those actors.
        root = createBackgroundTable();
        buildLayout();

        stage.addActor(root);
        stage.addActor(logoImage);
        stage.addActor(titleContainer);
        stage.addActor(scrollPane);
        stage.addActor(upArrow);
        stage.addActor(downArrow);
        stage.addActor(continueButton);

        buildLanguageBox();
    }

    @Override
    public void hide() {
        // The list font's shared data was scaled to tertiaryRatio, so it is reset here. Cancelling
        // the arrow timer stops scroll steps from being posted after the scene is hidden.
        ageList.getStyle().font.getData().setScale(1f);
        if (scrollTimer != null) scrollTimer.cancel();
    }

    @Override
    public void dispose() {
        // The four textures come from buildLayout and buildContinueButton. They are freed here
        // after the base scene's own cleanup.
        super.dispose();
        topTexture.dispose();
        midTexture.dispose();
        btnTexture.dispose();
        inactiveTexture.dispose();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
