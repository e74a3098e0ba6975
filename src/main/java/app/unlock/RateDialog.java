/*
 * Builds and runs a five-star rating dialog on a libGDX Stage. show() saves the current overlay
 * type and dialog from SceneManager, loads the rating atlas, and lays out a heart image, a
 * message, five tappable stars and a cancel/OK button row. Star taps set selectedStars and repaint
 * the stars through updateStars. OK then either records a low rating and closes, or, for four or
 * five stars, opens a review or the store page, at once or after a countdown. Every close path
 * goes through closeDialog, which frees resources and restores the saved SceneManager state, so it
 * must only run after show. Right-to-left languages get mirrored stars, text and buttons.
 */
package app.unlock;

import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.SceneManager.OverlayType;
import app.ads.ServiceManager;

import com.veldenix.shared.sam.CallbackResult;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

import app.checker.BoardLayout;
import app.checker.FontScaleRatios;

import app.constants.AnalyticsEvent;
import app.constants.SettingsKey;

import app.debug.AppLog;

import app.game.GameSettings;
import app.game.Lang;

import game.tiles.TextureTile;

public class RateDialog extends BaseSubScene {
    /**
     * Number of stars the user picked; 0 means none yet, which the OK handler treats as "ask the
     * user to select".
     */
    private int selectedStars = 0;
    /**
     * Idle drawable for each star slot, indexed by on-screen position, not by star value.
     */
    private TextureRegionDrawable[] starDrawables;
    private TextureRegionDrawable selectedStarDrawable;
    private Image [] stars;
    private Label messageLabel;
    /**
     * Seconds shown before the store page opens; counted down by the timer task in startCountdown
     * and never reset.
     */
    private int countdown = 3;
    private Label okLabel;
    private Dialog dialog;
    private Texture texData;

    /**
     * SceneManager state captured in show() and put back by closeDialog, so the dialog leaves the
     * overlay and dialog as it found them.
     */
    private OverlayType previousMode;
    private BaseSubScene previousScreen;

    public RateDialog () {
        super(OverlayType.RATE);
    }

    private void showMarketMessage () {
        // Skips the update when the market prompt already seems to be shown, so repeated taps on
        // high stars do not reset the text and colour.
        if (messageLabel.getText().equals(Lang.getString("dialog_rate_on_market"))) return;

        messageLabel.setText(localizeText("dialog_rate_on_market"));
        messageLabel.setColor(Color.valueOf(ResourcesManager.getInstance().settings.highlightTextColor));
    }


    private void startCountdown () {
        okLabel.setFontScale(FontScaleRatios.labelSmallRatio);

        // Runs at once and then every second: with countdown at 3 the label shows "3", "2", "1" on
        // ticks 0 to 2, and on the fourth tick, at about 3 seconds, countdown is 0 and the store
        // page opens.
        Timer.instance().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                if (countdown == 0) {
                    // Timer.instance().clear() cancels every task on the shared libGDX timer,
                    // which stops this repeating task before the page opens.
                    Timer.instance().clear();
                    openRatePage();
                } else {
                    okLabel.setText(Lang.combine(
                            Lang.getString("dialog_rate_opening"),
                            ".. ",
                            countdown + ""
                    ));
                }
                // Runs after both branches, so countdown goes negative after the page opens; the
                // timer was already cleared at that point.
                countdown--;
            }
        }, 0, 1);
    }

    /**
     * Teardown shared by cancel, low rating, in-app review and store page; it disposes texData, so
     * it may only run once per show.
     */
    private void closeDialog () {
        dialog.cancel();
        dialog.hide();
        dialog.remove();
        // Releases the atlas loaded by loadRatingDialogAtlas in show().
        ResourcesManager.getInstance().disposeRatingDialog();
        texData.dispose();
        SceneManager.getInstance().setOverlayType(previousMode);
        SceneManager.getInstance().setCurrentDialog(previousScreen);
    }

    private void openRatePage () {
        ServiceManager.getInstance().serviceApi.openStorePage();
        // The dialog is closed before the scene type is read, so the analytics event reflects the
        // scene under the dialog; ONLINE_GAME logs the same event as GAME, and other scene types
        // log nothing.
        closeDialog();

        switch (SceneManager.getInstance().getSceneType()) {
            case MAIN_MENU:
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_MENU);
                break;
            case PRE_GAME:
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_PRE_GAME);
                break;
            case GAME:
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_GAME);
                break;
            case ONLINE_GAME:
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_GAME);
                break;
        }
    }

    private void disableDialog () {
        dialog.setTouchable(Touchable.disabled);
    }

    /**
     * Arabic text is passed to splitLines with 24, Persian with 28, and other right-to-left
     * languages to getFittedText with 26; left-to-right text is returned unchanged, and the
     * label's own wrapping is used instead.
     */
    private String localizeText (String key) {
        if (Lang.isCurrentRtl()) {
            if (Lang.getLanguage() == Lang.Language.AR) {
                return Lang.splitLines(Lang.getString(key), 24, false);
            } else if (Lang.getLanguage() == Lang.Language.FA) {
                return Lang.splitLines(Lang.getString(key), 28, false);
            } else {
                return Lang.getFittedText(key, 26, true);
            }
        } else {
            return Lang.getString(key);
        }
    }



    /**
     * In right-to-left layouts the idle textures are taken in reverse, so slot 0 shows texture 4;
     * this keeps each star's idle art tied to its rating value, which is also mirrored.
     */
    private TextureRegionDrawable [] createStarDrawables () {
        TextureRegionDrawable[] drawables = new TextureRegionDrawable[5];
        for(int i = 0; i < 5; i ++) {
            if (Lang.isCurrentRtl()) {
                drawables[i] = new TextureRegionDrawable(
                        ResourcesManager.getInstance().getRateStarIdle()[4 - i]
                );
            } else {
                drawables[i] = new TextureRegionDrawable(
                        ResourcesManager.getInstance().getRateStarIdle()[i]
                );
            }
        }
        return drawables;
    }


    /**
     * Fills selectedStars slots from the side where the rating starts: left to right normally, and
     * from slot 4 downwards for right-to-left. For example, 3 stars in RTL sets slots 4, 3 and 2
     * pressed and slots 1 and 0 idle. Values above 5 are capped by the i < 5 test.
     */
    private void updateStars () {
        if (Lang.isCurrentRtl()) {
            int i = 0;
            // check selected stars and set drawable
            while (i < selectedStars && i < 5) {
                setStarDrawable(4 - (i), true);
                i++;
            }

            // set idle for not selected stars
            while (i < 5) {
                setStarDrawable(4 - (i), false);
                i++;
            }
        } else {
            int i = 0;
            // check selected stars and set drawable
            while (i < selectedStars && i < 5) {
                setStarDrawable(i, true);
                i++;
            }

            // set idle for not selected stars
            while (i < 5) {
                setStarDrawable(i, false);
                i++;
            }
        }
    }

    private void setStarDrawable (int index, boolean pressed) {
        // Every pressed star shares the one selected drawable, while an idle star gets back the
        // drawable for its own slot.
        stars[index].setDrawable(pressed ? selectedStarDrawable : starDrawables[index]);
    }



    /**
     * Show rating dialog on the dialog screen.
     * @param screen dialog screen
     * @param result will be executed on cancel click and on ok click with a low rating.
     */
    public void show (Stage screen, final CallbackResult<Void> result) {
        // Must run before anything else, because closeDialog restores exactly these two values.
        previousMode = SceneManager.getInstance().getOverlayType();
        previousScreen = SceneManager.getInstance().getCurrentDialog();
        SceneManager.getInstance().setOverlayType(OverlayType.RATE);
        SceneManager.getInstance().setCurrentDialog(this);
        AppLog.logDebug("StartGame init & show rate dialog");

        final Skin skin = ResourcesManager.getInstance().createDefaultSkin();

        // load rating atlas.
        ResourcesManager.getInstance().loadRatingDialogAtlas();

        // dialog
        dialog = new Dialog("", skin, "default");
        // The dialog and its background minimum are both set to the same BoardLayout sizes, so the
        // background cannot grow the dialog beyond them.
        dialog.setWidth(BoardLayout.getInstance().markerInset);
        dialog.setHeight(BoardLayout.getInstance().chipWidth);
        dialog.getBackground().setMinWidth(BoardLayout.getInstance().markerInset);
        dialog.getBackground().setMinHeight(BoardLayout.getInstance().chipWidth);
        Table content = dialog.getContentTable();
        content.align(Align.top);

        // love image
        Image imgLove = new Image(ResourcesManager.getInstance().getRateStarLove());
        imgLove.setSize(BoardLayout.getInstance().markerGap, BoardLayout.getInstance().markerHeight);
        content.add(imgLove)
                .width(imgLove.getWidth())
                .height(imgLove.getHeight())
                .colspan(2)
                .center()
                .padTop(10)
                .row();

        // label
        messageLabel = new Label(localizeText("dialog_rate_content"), skin);
        // Right-to-left text is already line-split by localizeText, so wrapping is turned off for
        // it.
        messageLabel.setWrap(!Lang.isCurrentRtl());
        messageLabel.setFontScale(FontScaleRatios.labelLargeRatio);
        messageLabel.setColor(Color.WHITE);
        messageLabel.setAlignment(Lang.isCurrentRtl() ? Align.right : Align.left);
        content.add(messageLabel)
                .padTop(20).padBottom(20)
                .width(BoardLayout.getInstance().markerInset-24).colspan(2)
                .center()
                .row();

        // stars
        int width = BoardLayout.getInstance().chipHeight*5+4*BoardLayout.getInstance().chipGap;
        Group starsTable = new Group();
        starsTable.setSize(width, BoardLayout.getInstance().chipHeight);
        // The centre origin makes the pulsing scale action below grow and shrink the row around
        // its middle.
        starsTable.setOrigin(Align.center);
        starDrawables = createStarDrawables();
        selectedStarDrawable = new TextureRegionDrawable(ResourcesManager.getInstance().getRateStarPressed());
        stars = new Image[5];
        float starsTableOffset = 0;
        for (int i = 0; i < 5; i ++){
            final Image star = new Image(starDrawables[i]);
            stars[i] = star;
            star.setSize(BoardLayout.getInstance().chipHeight, BoardLayout.getInstance().chipHeight);
            star.setPosition(starsTableOffset, 0);
            // The name holds the star's rating value; in right-to-left the leftmost slot is worth
            // 5 and the rightmost is worth 1.
            star.setName((Lang.isCurrentRtl()? 5- i : i+1)+"");
            starsTableOffset+=BoardLayout.getInstance().chipGap + BoardLayout.getInstance().chipHeight;

            star.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    try {
                        // Reads the rating back from the name set above; the fallback of 10 counts
                        // as a high rating and shows the market message.
                        selectedStars = Integer.valueOf(star.getName());
                    } catch (NumberFormatException e) {
                        selectedStars = 10;
                    }
                    AppLog.logDebug("RateDialog imgStar selected val = " + selectedStars);
                    if (selectedStars >= 4) {
                        showMarketMessage();
                    } else {
                        // Choosing 1 to 3 stars after a high rating puts back the default text and
                        // colour.
                        messageLabel.setText(localizeText("dialog_rate_content"));
                        messageLabel.setColor(Color.WHITE);
                    }
                    updateStars();
                    return true;
                }
            });
            starsTable.addActor(star);
        }

        content.add(starsTable).width(width).height(BoardLayout.getInstance().chipHeight).colspan(2).center().padBottom(20).row();
        TextureTile stayTile = new TextureTile();
        stayTile.setY(0);
        if (Lang.isCurrentRtl()) {
            // In right-to-left layouts the tile starts half a star past the left edge of the
            // rightmost slot, and it is highlighted; otherwise it sits at the row's left edge, not
            // highlighted.
            stayTile.setX(stars[4].getX()+BoardLayout.chipHeight/2f);
            stayTile.setHighlighted(true);
        } else {
            stayTile.setX(0);
            stayTile.setHighlighted(false);
        }

        starsTable.addActor(stayTile);

        // Pulses the whole star row forever: up to 110% over one second, then back to 100% over
        // one second.
        starsTable.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 1f), Actions.scaleTo(1f, 1f, 1f))));

        // cancel button
        final Label cancelLabel = new Label(Lang.getString("dialog_rate_cancel"), skin);
        cancelLabel.setSize(BoardLayout.getInstance().markerInset/2, 70);
        cancelLabel.setOrigin(Align.center);
        cancelLabel.setAlignment(Align.center);
        cancelLabel.setFontScale(FontScaleRatios.labelSmallRatio);
        cancelLabel.setColor(Color.valueOf(ResourcesManager.getInstance().settings.cancelButtonColor));
        cancelLabel.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Cancel closes first and then tells the caller through the callback; OK on a high
                // rating never calls the callback.
                closeDialog();
                result.onResult(null);
                return true;
            }
        });

        // ok button
        okLabel = new Label(Lang.getString("dialog_rate_ok"), skin);
        okLabel.setSize(BoardLayout.getInstance().markerInset/2, 70);
        okLabel.setOrigin(Align.center);
        okLabel.setAlignment(Align.center);
        okLabel.setFontScale(FontScaleRatios.labelMediumRatio);
        okLabel.setColor(Color.valueOf(ResourcesManager.getInstance().settings.okButtonColor));
        okLabel.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // For 1 to 3 stars, the rate-limit manager is told about the low rating and the
                // dialog closes at once. For 4 or 5 stars, input is disabled so there are no
                // repeat taps while the review or countdown runs.
                if (selectedStars > 0) {
                    if (selectedStars <= 3) {
                        GameSettings.getInstance().disableRateMeDialog();
                        ServiceManager.getInstance().getRateLimitsManager().onLowRating();
                        closeDialog();
                        result.onResult(null);
                    } else {
                        // disable dialog contents
                        disableDialog();

                        // When the user-agreed flag is set, the review request is made and the
                        // dialog closes right away; otherwise the store page opens after the
                        // countdown.
                        if (GameSettings.getInstance().isUserAgreedFlag()) {
                            okLabel.setText(Lang.getString("dialog_rate_opening"));
                            ServiceManager.getInstance().serviceApi.requestReview();
                            closeDialog();
                        } else {
                            startCountdown();
                        }
                    }

                    // disable from show again
                    GameSettings.getInstance().disableRateMeDialog();
                    SettingsKey.RATING_VAL.setValue("" + selectedStars);
                    ServiceManager.getInstance().serviceApi.setUserProperty(SettingsKey.RATING_VAL);
                } else {
                    messageLabel.setText(Lang.getString("dialog_rate_select_stars"));
                    // The warning is centred, and this alignment stays even after a later star tap
                    // changes the text.
                    messageLabel.setAlignment(Align.center);
                    messageLabel.setColor(Color.valueOf(ResourcesManager.getInstance().settings.warningTextColor));
                }
                return true;
            }
        });

        // create button background and add labels
        Pixmap.Format format = Pixmap.Format.RGBA8888;
        // A single pixel in the configured colour, used as a stretched background for the button
        // row. The pixmap is disposed once its texture data is created; the texture is disposed in
        // closeDialog().
        Pixmap pix = new Pixmap(1, 1, format);
        pix.setColor(Color.valueOf(ResourcesManager.getInstance().settings.buttonBackgroundColor));
        pix.setFilter(Pixmap.Filter.NearestNeighbour);
        pix.fill();
        pix.fillRectangle(0, 0, pix.getWidth(), pix.getHeight());
        texData = new Texture(pix, format, false);
        TextureRegionDrawable btnBackground = new TextureRegionDrawable(new TextureRegion(texData));
        pix.dispose();

        Table buttonTable = dialog.getButtonTable();
        buttonTable.setBackground(btnBackground);
        buttonTable.padBottom(8);
        // The two buttons are mirrored for right-to-left, putting OK on the left; uniform() gives
        // both cells the same size.
        dialog.getButtonTable().add(Lang.isCurrentRtl() ? okLabel : cancelLabel).width(BoardLayout.getInstance().markerInset/2).height(70).padLeft(8).uniform();
        dialog.getButtonTable().add(Lang.isCurrentRtl() ? cancelLabel : okLabel).width(BoardLayout.getInstance().markerInset/2).height(70).padRight(8).uniform().row();

        // Forces a layout pass before show(), so the sizes set above take effect.
        dialog.invalidateHierarchy();
        dialog.invalidate();
        dialog.layout();
        dialog.show(screen);
    }

}
