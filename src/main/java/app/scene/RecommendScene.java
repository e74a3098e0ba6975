/*
 * Shows a full-screen recommendation for another app. show() forces a fixed background, then
 * builds a title with a close icon, a tappable image, a bonuses caption and two buttons, and logs
 * a shown event. Tapping the image or the try button opens the recommended app through the service
 * API and logs that. The close icon and back log a decline and then exit; skip exits without
 * logging. exitScene restores the background index captured when the scene object was created,
 * releases resources and sound, switches to scene NONE and closes the logger. Positions are
 * absolute in reference units and hang off iconImage, so addTitleArea must run before
 * addRecommendButtons.
 */
package app.scene;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import app.ads.ResourcesManager;
import app.ads.SceneManager;
import app.ads.ServiceManager;
import app.ads.SoundManager;

import app.checker.BoardLayout;
import app.checker.FontScaleRatios;

import app.constants.AnalyticsEvent;

import app.game.GameSettings;
import app.game.Lang;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import app.platform.Logger;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.List;

public class RecommendScene extends BaseScene {

    /**
     * Set from overlayWidth in the constructor, the same width the image gets, so the buttons line
     * up with it.
     */
    private final int buttonWidth;
    /**
     * Raises the image this many units above the vertical centre.
     */
    private int iconOffset = 20;
    /**
     * The title container is the reference width minus this padding on each side.
     */
    private int padding = 40;
    /**
     * Set in addTitleArea. The buttons and the bonuses caption take their y positions from it.
     */
    private Image iconImage;
    // Индекс фона, который восстанавливается при выходе со сцены.
    private int savedBackgroundIndex = GameSettings.getInstance().getBackgroundIndex();
    // The button textures, released with the scene
    private final List<Texture> buttonTextures = new ArrayList<>();

    public RecommendScene() {
        super(SceneManager.SceneType.RECOMMEND);
        buttonWidth = BoardLayout.getInstance().overlayWidth;
    }

    private void addRecommendButtons() {
        // Both buttons share this height. The vertical gap equals the rowGapSmall used between the
        // two buttons, so both gaps match.
        int verticalSpacing = BoardLayout.getInstance().rowGapSmall;
        int buttonHeight = BoardLayout.getInstance().middleSpacing;
        Pixmap pixmap = new Pixmap(buttonWidth, buttonHeight, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#1cacc6"));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        // The pixmap is freed after the texture is built from it. The texture is recorded in
        // buttonTextures so dispose() can release it.
        TextureRegion texture = new TextureRegion(new Texture(pixmap, Pixmap.Format.RGBA8888, false));
        TextureRegionDrawable drawable = new TextureRegionDrawable(texture);
        pixmap.dispose();
        buttonTextures.add(texture.getTexture());

        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = drawable;
        buttonStyle.font = theme.getMainFont();
        buttonStyle.fontColor = Color.valueOf("#FCF51D");

        TextButton recommendButton = new TextButton(Lang.getString("recommend_try"), buttonStyle);
        recommendButton.setSize(buttonWidth, buttonHeight);
        // Transform lets the press action and the endless pulse below scale the button around its
        // centre.
        recommendButton.setTransform(true);
        recommendButton.setOrigin(Align.center);
        recommendButton.getLabel().setFontScale(FontScaleRatios.bodySmallRatio);
        recommendButton.getLabel().setAlignment(Align.center);
        recommendButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                recommendButton.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                    )
                );
                openRecommendAppPage();
                return true;
            }
        });
        // The pulse scales to 0.925 over 1 s and back over 1 s, repeating for as long as the actor
        // has the action.
        recommendButton.addAction(
            Actions.forever(
                Actions.sequence(
                    Actions.scaleTo(0.925f, 0.925f, 1.0F),
                    Actions.scaleTo(1f, 1f, 1.0F)
                ))
        );

        // Same recipe as the try button but with its own colour; its texture is also tracked for
        // release.
        Pixmap pixmapSkip = new Pixmap(buttonWidth, buttonHeight, Pixmap.Format.RGBA8888);
        pixmapSkip.setColor(Color.valueOf("#484f58"));
        pixmapSkip.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmapSkip.setBlending(Pixmap.Blending.None);
        pixmapSkip.fill();
        pixmapSkip.fillRectangle(0, 0, pixmapSkip.getWidth(), pixmapSkip.getHeight());

        TextureRegion textureSkip = new TextureRegion(new Texture(pixmapSkip, Pixmap.Format.RGBA8888, false));
        TextureRegionDrawable drawableSkip = new TextureRegionDrawable(textureSkip);
        pixmapSkip.dispose();
        buttonTextures.add(textureSkip.getTexture());

        TextButton.TextButtonStyle buttonStyleSkip = new TextButton.TextButtonStyle();
        buttonStyleSkip.up = drawableSkip;
        buttonStyleSkip.font = theme.getMainFont();
        buttonStyleSkip.fontColor = Color.valueOf("#c6c5c5");

        TextButton skipButton = new TextButton(Lang.getString("skip"), buttonStyleSkip);
        skipButton.setSize(buttonWidth, buttonHeight);
        skipButton.setTransform(true);
        skipButton.setOrigin(Align.center);
        skipButton.getLabel().setFontScale(FontScaleRatios.bodySmallRatio);
        skipButton.getLabel().setAlignment(Align.center);
        skipButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playClickSound();
                skipButton.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                    )
                );
                // Skip exits directly, with no decline event, unlike the close icon and back.
                exitScene();
                return true;
            }
        });

        // Y grows upward. The skip button's top sits verticalSpacing below the image's bottom
        // edge. For example, with image y 300, height 80 and gap 20, skip lands at 200.
        skipButton.setPosition(
            (BoardLayout.referenceWidth - skipButton.getWidth()) / 2f,
            iconImage.getY() - buttonHeight - verticalSpacing
        );

        // The try button sits one gap below skip, which is why it is placed second. In the same
        // example it lands at 100, the lowest on screen.
        recommendButton.setPosition(
            (BoardLayout.referenceWidth - recommendButton.getWidth()) / 2f,
            skipButton.getY() - skipButton.getHeight() - BoardLayout.getInstance().rowGapSmall
        );

        stage.addActor(recommendButton);
        stage.addActor(skipButton);
    }

    private void addTitleArea() {
        // A 40×40 close icon sits in the top-right corner, inset by smallInset from the right and
        // topOffset plus 10 from the top.
        Image closeIcon = new Image(ResourcesManager.getInstance().getCloseIconTexture());
        closeIcon.setSize(40, 40);
        closeIcon.setX(BoardLayout.referenceWidth - closeIcon.getWidth() - BoardLayout.smallInset);
        closeIcon.setY(BoardLayout.referenceHeight - closeIcon.getHeight() - BoardLayout.topOffset - 10);
        closeIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                closeIcon.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                    )
                );
                SoundManager.getInstance().playClickSound();
                // Unlike skip, closing logs a decline event before exiting.
                declineRecommend();
                return true;
            }
        });

        stage.addActor(closeIcon);

        Label.LabelStyle labelStyle = new Label.LabelStyle(theme.getMainFont(), Color.WHITE);
        String strRecommend;
        // Right-to-left titles are broken into lines by Lang.splitLines, at 22 characters for
        // Hebrew and 26 for other right-to-left languages. Wrapping and fill-parent are then
        // turned off. Other languages rely on label wrapping inside the container instead.
        if (Lang.isCurrentRtl()) {
            int maxChars = Lang.getCurrentLanguage() == Lang.Language.HE ? 22 : 26;
            strRecommend = Lang.splitLines(Lang.getString("recommend_title"), maxChars, false);
        } else {
            strRecommend = Lang.getString("recommend_title");
        }
        Logger.INSTANCE.info("xo", "RecommendScene strRecommend = " + strRecommend);
        Label titleLabel = new Label(strRecommend, labelStyle);
        titleLabel.setFontScale(FontScaleRatios.headerRatio);
        titleLabel.setFillParent(!Lang.isCurrentRtl());
        titleLabel.setAlignment(Align.center);
        titleLabel.setWrap(!Lang.isCurrentRtl());

        Container titleContainer = new Container(titleLabel);
        titleContainer.setWidth(BoardLayout.referenceWidth - padding * 2);
        // The right-to-left container is a third of the label's height, while other languages use
        // the full height.
        titleContainer.setHeight(Lang.isCurrentRtl() ? titleLabel.getHeight() / 3f : titleLabel.getHeight());
        titleContainer.setX((BoardLayout.referenceWidth - titleContainer.getWidth()) / 2f);
        // Measured down from the top: reference height minus bottomHeight and the container
        // height, then 8 back up.
        titleContainer.setY(BoardLayout.referenceHeight - BoardLayout.bottomHeight - titleContainer.getHeight() + 8);
        // Left-to-right titles align left and right-to-left titles are centred.
        titleContainer.align(!Lang.isCurrentRtl() ? Align.left : Align.center);

        // On short screens the title moves up 10 and the image moves down 10, which opens space
        // between them.
        if (BoardLayout.getInstance().isShortScreen())
            titleContainer.setY(titleContainer.getY() + 10);

        iconImage = new Image(ResourcesManager.getInstance().getRecommendTexture());
        iconImage.setSize(BoardLayout.getInstance().overlayWidth, BoardLayout.getInstance().overlayHeight);
        // The image is centred on the reference screen and then lifted by iconOffset.
        iconImage.setPosition(
            BoardLayout.referenceWidth / 2f - iconImage.getWidth() / 2,
            BoardLayout.referenceHeight / 2f - iconImage.getHeight() / 2 + iconOffset
        );

        // A ClickListener fires when the click completes on release, unlike the touchDown
        // listeners on the buttons, which act on press.
        iconImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                SoundManager.getInstance().playClickSound();
                openRecommendAppPage();
            }
        });

        if (BoardLayout.getInstance().isShortScreen())
            iconImage.setY(iconImage.getY() - 10);

        stage.addActor(iconImage);

        stage.addActor(titleContainer);

        // Right-to-left languages get the whole phrase as one label; other languages split the
        // first word off in its own colour.
        if (Lang.isCurrentRtl())
            addBonusesLabel();
        else
            addSplitBonusesLabel();
    }

    private void addSplitBonusesLabel() {
        Label.LabelStyle labelStyle = new Label.LabelStyle(theme.getMainFont(), Color.WHITE);

        // The phrase is upper-cased and split on single spaces. The first word stands alone, and
        // the rest are joined with three spaces; A B C gives "A" and "B   C". A one-word phrase
        // leaves the second label empty.
        String[] sbonuses = Lang.getString("use_bonuses").toUpperCase().split(" ");
        String sUse = sbonuses[0];
        String sBonuses = "";
        for (int i = 1; i < sbonuses.length; i++) {
            sBonuses += sbonuses[i];
            if (i != sbonuses.length - 1)
                sBonuses += "   ";
        }
        Label useLabel = new Label(sUse, labelStyle);
        useLabel.setFontScale(FontScaleRatios.bodyLargeRatio);
        useLabel.setColor(Color.valueOf("#54FC1D"));

        Label bonusesLabel = new Label(sBonuses, labelStyle);
        bonusesLabel.setFontScale(FontScaleRatios.bodyLargeRatio);
        bonusesLabel.setColor(Color.WHITE);

        Table labelContainer = new Table();
        labelContainer.setWidth(BoardLayout.getInstance().overlayWidth - 40);
        labelContainer.align(Align.center);
        // The two labels sit side by side in one table row, with a 40-unit gap after the first
        // word.
        labelContainer.add(useLabel).center().padRight(40);
        labelContainer.add(bonusesLabel).center();

        Container container = new Container(labelContainer);
        container.setWidth(BoardLayout.overlayWidth);
        container.align(Align.bottom);
        container.setX(BoardLayout.referenceWidth / 2f - container.getWidth() / 2);
        // The caption is placed markerWidth above the image's bottom edge. It is added after the
        // image, so it draws over it.
        container.setY(iconImage.getY() + BoardLayout.markerWidth);
        stage.addActor(container);
    }

    private void addBonusesLabel() {
        Label.LabelStyle labelStyle = new Label.LabelStyle(theme.getMainFont(), Color.WHITE);
        String sBonuses = Lang.getString("use_bonuses");

        Label bonusesLabel = new Label(sBonuses, labelStyle);
        bonusesLabel.setFontScale(FontScaleRatios.bodyLargeRatio);
        bonusesLabel.setColor(Color.valueOf("#54FC1D"));
        // The text goes on the right for right-to-left languages.
        bonusesLabel.setAlignment(Align.right);

        Container container = new Container(bonusesLabel);
        container.setWidth(BoardLayout.overlayWidth);
        container.align(Align.bottom);
        container.setX(BoardLayout.referenceWidth / 2f - container.getWidth() / 2);
        container.setY(iconImage.getY() + BoardLayout.markerWidth);
        stage.addActor(container);
    }

    private void openRecommendAppPage() {
        // The scene stays open after the app page is opened; only the opened event is logged.
        ServiceManager.getInstance().serviceApi.openRecommendedApp();
        ServiceManager.getInstance()
                .serviceApi.logEvent(AnalyticsEvent.RECOMMEND_APP_PAGE_OPENED);
    }

    private void declineRecommend() {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RECOMMEND_APP_DECLINED);
        exitScene();
    }

    private void exitScene() {
        try {
            // The background index is restored first. The steps run in order, and an exception
            // stops the remaining ones, is logged, and is not rethrown.
            GameSettings.getInstance().setBackgroundIndex(savedBackgroundIndex);
            ResourcesManager.getInstance().disposeRecommend();
            SoundManager.getInstance().dispose();
            // The scene and its stage go together, so the released stage is drawn no more.
            SceneManager.getInstance().changeScene(SceneManager.SceneType.NONE);
            // The logger is closed last, after the scene change, so the catch block can still log
            // any failure in the earlier steps.
            Logger.INSTANCE.close();
        } catch (Exception e) {
            Logger.INSTANCE.error("xo", "RecommendScene onExit", e);
        }
    }

    @Override
    public void show() {
        // Background 11 is forced while this scene shows. The earlier value was kept in savedBackgroundIndex
        // when the scene was constructed.
        GameSettings.getInstance().setBackgroundIndex(11);
        ResourcesManager.getInstance().loadBackground();
        Table table = createBackgroundTable();
        stage.addActor(table);
        addTitleArea();
        // The buttons come after the title area because their positions read iconImage, which is
        // set there.
        addRecommendButtons();
        // The shown event is logged only once the whole scene has been built.
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RECOMMEND_APP_SHOWED);
    }

    /**
     * Hiding releases nothing. Cleanup happens in exitScene and in dispose.
     */
    @Override
    public void hide() {}

    @Override
    public void dispose() {
        super.dispose();
        // After the parent is disposed, both button textures created in addRecommendButtons are
        // released.
        for (Texture texture : buttonTextures) texture.dispose();
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void onBackPressed() {
        // Back behaves like the close icon: it logs a decline, then exits.
        declineRecommend();
    }
}
