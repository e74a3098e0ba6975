/*
 * Builds a full-screen consent page on a libGDX scene2d stage and records the player's answer.
 * show() lays actors out from the bottom up in y: two solid-color buttons at the bottom, a scroll
 * pane of text above them, a logo above that and a title at the top. Each position is computed
 * from actors built earlier, so the call order in show() matters. Either button sends the choice
 * to the service API, logs an analytics event, stores the consent state in GameSettings and
 * switches to the main menu. Per-language branches adjust line splitting, wrapping and font scale,
 * and generated textures are collected in one list that dispose() releases.
 */
package app.scene

import app.ads.DialogController
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.ServiceManager
import app.ads.SoundManager
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.constants.AnalyticsEvent
import app.debug.AppLog
import app.game.englishUrl
import app.game.russianUrl
import app.game.ConsentState
import app.game.GameSettings
import app.game.Lang
import app.game.LastAction
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

/**
 * Scene shown while consent is asked; every field below is filled during show(), and each lateinit
 * one throws if read before the method that assigns it has run.
 */
class ConsentScreen(
) : BaseScene(
    sceneType = SceneManager.SceneType.CONSENT
) {

    /**
     * Set by addMainTitle; addLogo reads its y, so the title must exist first.
     */
    private lateinit var layerMainTitle: Container<Label>
    /**
     * Set by addLogo; addScrollContent uses its y as the upper limit of the scroll pane.
     */
    private lateinit var imgLogo: Image
    private lateinit var scrollPaneContent: ScrollPane
    /**
     * Read by addScrollContent to place the pane just above this button, including any extra
     * height added for long labels.
     */
    private lateinit var txtBtnDisagree: TextButton
    /**
     * Its top edge positions the disagree button.
     */
    private lateinit var txtBtnAgree: TextButton
    // The solid textures of the background and buttons, released with the scene
    private val textures = ArrayList<Texture>()

    /**
     * The order is required: the title comes before the logo because the logo's y comes from the
     * title's y. The buttons come before the scroll content because the pane's bottom comes from
     * the disagree button. The logo comes before the scroll content because the pane's top comes
     * from the logo. The background is added first so it is drawn beneath every later actor.
     */
    override fun show() {
        addBackground()
        addMainTitle()
        addLogo()
        buildButtons()
        addScrollContent()
    }

    override fun hide() {
    }

    /**
     * Textures are disposed after the base scene cleanup; each show() call adds three (background
     * plus two buttons), so all created so far are released here.
     */
    override fun dispose() {
        super.dispose()
        textures.forEach { it.dispose() }
    }

    override fun pause() {
    }

    override fun resume() {
    }

    /**
     * Both consent buttons end here; the choice is already stored when this runs.
     */
    private fun openMainMenu() {
        SceneManager.getInstance().changeScene(SceneManager.SceneType.MAIN_MENU)
    }

    /**
     * Empty, so the back key neither leaves this screen nor records an answer.
     */
    override fun onBackPressed() {
    }

    /**
     * Fills the whole stage with a solid white table backdrop built from a generated pixmap the
     * size of the reference layout.
     */
    private fun addBackground() {
        val background = Table()
        background.setFillParent(true)
        var pixmap = Pixmap(
            /* width = */ BoardLayout.referenceWidth.toInt(),
            /* height = */ BoardLayout.referenceHeight.toInt(),
            /* pixmapFormat = */ Pixmap.Format.RGBA4444
        )
        pixmap.setColor(Color.WHITE)
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour)
        // Blending None makes the fill write the color as-is instead of mixing it with the
        // pixmap's initial contents.
        pixmap.setBlending(Pixmap.Blending.None)
        pixmap.fill()
        pixmap.fillRectangle(0, 0, pixmap.width, pixmap.height)
        // Creating the texture uploads the pixels, so the pixmap is no longer needed after this;
        // the texture stays in textures until dispose().
        val textureData = Texture(pixmap).also { textures.add(it) }
        val texture = TextureRegion(textureData)
        pixmap.dispose()
        val drawable = TextureRegionDrawable(texture)
        background.setBackground(drawable)
        stage.addActor(background)
    }

    /**
     * Creates the agree button at the bottom margin and the disagree button above it, each with a
     * solid background texture sized to the button, and wires both to record the choice.
     */
    private fun buildButtons() {
        val agreePixmap = Pixmap(
            /* width = */ BoardLayout.tallSpace.toInt(),
            /* height = */ BoardLayout.hintHeight.toInt(),
            /* pixmapFormat = */ Pixmap.Format.RGBA8888
        )
        // Color.valueOf parses the theme's color string; the same steps repeat below for the
        // disagree background.
        agreePixmap.setColor(Color.valueOf(Theme.agreeButtonColor()))
        agreePixmap.setFilter(Pixmap.Filter.NearestNeighbour)
        agreePixmap.setBlending(Pixmap.Blending.None)
        agreePixmap.fill()
        agreePixmap.fillRectangle(0, 0, agreePixmap.width, agreePixmap.height)
        // Mipmaps are off (false) and the format matches the pixmap; the texture is tracked for
        // disposal.
        val agreeTexture = Texture(agreePixmap, Pixmap.Format.RGBA8888, false).also { textures.add(it) }
        val agreeRegion = TextureRegion(agreeTexture)
        agreePixmap.dispose()
        val textButtonStyle = TextButton.TextButtonStyle()
        textButtonStyle.up = TextureRegionDrawable(agreeRegion)
        textButtonStyle.font = Theme.font()
        textButtonStyle.fontColor = Color.valueOf(Theme.buttonFontColor())
        txtBtnAgree = TextButton(Lang.getString("consent_agree"), textButtonStyle)
        txtBtnAgree.setSize(
            /* width = */ BoardLayout.tallSpace.toFloat(),
            /* height = */ BoardLayout.hintHeight.toFloat()
        )
        // Transform plus a centered origin let the scale actions in the touch handler shrink the
        // button around its middle rather than its bottom-left corner.
        txtBtnAgree.setTransform(true)
        txtBtnAgree.setOrigin(Align.center)
        txtBtnAgree.label.setFontScale(
            FontScaleRatios.subtitleRatio
        )
        // Horizontally centered: for example, with referenceWidth 720 and tallSpace 600, x = 0.5 ×
        // (720 − 600) = 60. The y is the bottom margin because stage y grows upward.
        txtBtnAgree.setPosition(
            0.5f * (BoardLayout.referenceWidth - txtBtnAgree.width),
            BoardLayout.bottomMargin.toFloat()
        )
        txtBtnAgree.label.setAlignment(Align.center)
        txtBtnAgree.addListener(object : InputListener() {
            // Acts on touch down rather than release; returning true marks the event as handled,
            // so this listener also receives the rest of that touch.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.playClickSound()
                // Two 0.05 s linear steps: shrink to 90% and return to full size.
                txtBtnAgree.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                    )
                )
                // Consent is passed to the service, logged, then persisted, so the stored state is
                // already AGREED when the scene changes.
                ServiceManager.requireInstance().serviceApi.setUserConsent(true)
                ServiceManager.requireInstance().serviceApi.logEvent(AnalyticsEvent.CONSENT_AGREE)
                GameSettings.setConsentStatus(
                    consentState = ConsentState.AGREED
                )
                openMainMenu()
                return true
            }
        })
        stage.addActor(txtBtnAgree)

        // Same construction as the agree button but captionHeight tall and in the disagree color.
        val disagreePixmap = Pixmap(
            /* width = */ BoardLayout.tallSpace.toInt(),
            /* height = */ BoardLayout.captionHeight.toInt(),
            /* pixmapFormat = */ Pixmap.Format.RGBA8888
        )
        disagreePixmap.setColor(Color.valueOf(Theme.disagreeButtonColor()))
        disagreePixmap.setFilter(Pixmap.Filter.NearestNeighbour)
        disagreePixmap.setBlending(Pixmap.Blending.None)
        disagreePixmap.fill()
        disagreePixmap.fillRectangle(0, 0, disagreePixmap.width, disagreePixmap.height)
        val disagreeTexture = Texture(disagreePixmap, Pixmap.Format.RGBA8888, false).also { textures.add(it) }
        val disagreeRegion = TextureRegion(disagreeTexture)
        disagreePixmap.dispose()
        val disagreeButtonStyle = TextButton.TextButtonStyle()
        disagreeButtonStyle.up = TextureRegionDrawable(disagreeRegion)
        disagreeButtonStyle.font = Theme.font()
        disagreeButtonStyle.fontColor = Color.valueOf(Theme.buttonFontColor())
        // Font scale, text and height are tuned per language. FA text is split at 30 characters,
        // with the scale reduced by 0.06 and a tall button. ES, PT, DE and FR get a scale of −0.05
        // and a tall button, and IT gets −0.05 only. AR, the other right-to-left languages and the
        // remaining left-to-right ones keep the plain string and normal size.
        var disagreeFontScale = FontScaleRatios.subtitleRatio
        var tallButton: Boolean
        val disagreeText: String
        if (Lang.isCurrentRtl()) {
            tallButton = false
            if (Lang.code == Lang.Language.AR) {
                disagreeText = Lang.getString("consent_disagree")
            } else if (Lang.code == Lang.Language.FA) {
                disagreeText = Lang.splitLines(Lang.getString("consent_disagree"), 30, false)
                disagreeFontScale -= 0.06f
                tallButton = true
            } else {
                disagreeText = Lang.getString("consent_disagree")
            }
        } else {
            // IT is in this list for the smaller font but is excluded from the taller button by
            // the next line.
            if (Lang.code == Lang.Language.ES || Lang.code == Lang.Language.PT || Lang.code == Lang.Language.DE || Lang.code == Lang.Language.FR || Lang.code == Lang.Language.IT) {
                tallButton = Lang.code != Lang.Language.IT
                disagreeFontScale -= 0.05f
            } else {
                tallButton = false
            }
            disagreeText = Lang.getString("consent_disagree")
        }
        txtBtnDisagree = TextButton(
            disagreeText,
            disagreeButtonStyle
        )
        txtBtnDisagree.setSize(
            /* width = */ BoardLayout.tallSpace.toFloat(),
            /* height = */ BoardLayout.captionHeight.toFloat()
        )
        txtBtnDisagree.setTransform(true)
        txtBtnDisagree.setOrigin(Align.center)
        txtBtnDisagree.label.setFontScale(
            disagreeFontScale
        )
        // Placed sideMargin above the top edge of the agree button, which is its y plus its
        // height.
        txtBtnDisagree.setPosition(
            0.5f * (BoardLayout.referenceWidth - txtBtnDisagree.width),
            (txtBtnAgree.y + txtBtnAgree.height) + BoardLayout.sideMargin
        )
        txtBtnDisagree.label.setAlignment(Align.center)
        /**
         * Important to add multi-line support on small text area for labels
         */
        txtBtnDisagree.label.setWrap(
            !Lang.isCurrentRtl()
        )
        // The label's box is sized to the button's original dimensions; the tall case below grows
        // only the button.
        txtBtnDisagree.label.setHeight(BoardLayout.captionHeight.toFloat())
        txtBtnDisagree.label.setWidth(BoardLayout.tallSpace.toFloat())
        // Runs after setPosition, so the button grows upward from the same y by 30 units.
        // addScrollContent later reads this new height, so the scroll pane moves up with it.
        if (tallButton) {
            // Taller button with the label kept at the bottom for long texts
            txtBtnDisagree.setHeight(BoardLayout.captionHeight + 30f)
            txtBtnDisagree.label.setAlignment(Align.bottom)
        }
        txtBtnDisagree.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.playClickSound()
                txtBtnDisagree.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                    )
                )
                // Mirrors the agree handler with false and DISAGREED; the answer is stored either
                // way before leaving the screen.
                ServiceManager.requireInstance().serviceApi.setUserConsent(false)
                ServiceManager.requireInstance().serviceApi.logEvent(AnalyticsEvent.CONSENT_DISAGREE)

                GameSettings.setConsentStatus(
                    consentState = ConsentState.DISAGREED
                )
                openMainMenu()
                return true
            }
        })
        stage.addActor(txtBtnDisagree)
    }

    /**
     * Square logo of narrowGap size, centered horizontally and placed minimalGap below the bottom
     * of the title container; requires addMainTitle to have set layerMainTitle.
     */
    private fun addLogo() {
        val image = Image(ResourcesManager.consentGdpr)
        image.setWidth(BoardLayout.narrowGap.toFloat())
        image.setHeight(BoardLayout.narrowGap.toFloat())
        // Centered: for example, 720 / 2 − 80 / 2 = 320 for an 80-unit logo.
        image.setX((BoardLayout.referenceWidth / 2) - (image.width / 2))
        image.setY((layerMainTitle.y - image.height) - BoardLayout.minimalGap)
        imgLogo = image
        stage.addActor(imgLogo)
    }

    /**
     * Builds the title container at the top of the screen; its width rawWidth lies halfway between
     * tallSpace and the full reference width.
     */
    private fun addMainTitle() {
        val labelStyle = Label.LabelStyle()
        labelStyle.font = Theme.font()
        labelStyle.fontColor = Color.valueOf(Theme.mainTitleColor())
        val labelText: String
        var isTwoLineText: Boolean
        // For example, tallSpace 600 and referenceWidth 720 give 600 + 60 = 660, leaving 30 units
        // on each side after centering below.
        val rawWidth = BoardLayout.tallSpace + ((BoardLayout.referenceWidth - BoardLayout.tallSpace) / 2)
        // For right-to-left text, the two-line flag starts from whether the scene manager reports
        // at least two dialogs. AR and FA force it on, and other right-to-left languages use
        // getFittedText with limit 26 while keeping that flag. Left-to-right text is never treated
        // as two-line.
        if (Lang.isCurrentRtl()) {
            isTwoLineText = SceneManager.getInstance().dialogCount >= 2
            if (Lang.code == Lang.Language.AR) {
                labelText = Lang.getString("consent_main_title")
                isTwoLineText = true
            } else {
                if (Lang.code == Lang.Language.FA) {
                    labelText = Lang.splitLines(Lang.getString("consent_main_title"), 26, false)
                    isTwoLineText = true
                } else {
                    labelText = Lang.getFittedText("consent_main_title", 26)
                }
            }
        } else {
            isTwoLineText = false
            labelText = Lang.getString("consent_main_title")
        }
        val label = Label(
            /* text = */ labelText,
            /* style = */ labelStyle
        )
        label.setFontScale(
            FontScaleRatios.lineRatio
        )
        // Wrapping and filling the container apply only to left-to-right text; right-to-left text
        // keeps its own line breaks.
        label.setWrap(!Lang.isCurrentRtl())
        label.setFillParent(!Lang.isCurrentRtl())
        label.setAlignment(Align.center)

        val mainGameTitle = Container(label)
        mainGameTitle.setWidth(rawWidth)
        // Two-line titles get a container half the label's current height; otherwise the container
        // matches the label height.
        mainGameTitle.setHeight(
            if (isTwoLineText)
                label.height / 2
            else
                label.height / 1
        )
        val x = (BoardLayout.referenceWidth - rawWidth) / 2
        mainGameTitle.setX(x)
        // Anchored at the top: the container's top edge sits bottomHeight below the top of the
        // reference area, since y is the container's bottom.
        mainGameTitle.setY(((BoardLayout.referenceHeight - BoardLayout.bottomHeight) - mainGameTitle.height))
        // Left-to-right titles are left-aligned inside the container; right-to-left ones are
        // centered.
        mainGameTitle.align(if (Lang.isCurrentRtl()) Align.center else Align.left)
        layerMainTitle = mainGameTitle

        stage.addActor(layerMainTitle)
    }

    /**
     * Stacks four text rows in a table of width tallSpace and wraps it in a scroll pane that fills
     * the vertical gap between the disagree button and the logo.
     */
    private fun addScrollContent() {
        val scrollPaneContent = Table()
        scrollPaneContent.setWidth(BoardLayout.tallSpace.toFloat())
        scrollPaneContent.setTransform(true)
        // Rows stick to the top and to the reading-direction side: top-right for right-to-left
        // text, top-left otherwise.
        scrollPaneContent.align(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)

        // Each call ends its row with row(), so the rows appear top to bottom in the order they
        // are called.
        addSecondTitle(scrollPaneContent)
        addReadAndAcceptLine(scrollPaneContent)
        addPrivacyPolicyLine(scrollPaneContent)
        addNoteToUser(scrollPaneContent)

        // Create ScrollPane
        val scrollPane = ScrollPane(scrollPaneContent, ResourcesManager.skin)
        scrollPane.setWidth(BoardLayout.tallSpace.toFloat())
        scrollPane.setX((BoardLayout.referenceWidth - scrollPane.width) / 2)
        // The bottom edge sits marginSmall above the disagree button's top, using its final height
        // including any tall-button extra.
        scrollPane.setY(txtBtnDisagree.y + txtBtnDisagree.height + BoardLayout.marginSmall)
        // Height fills up to extraPadding below the logo: for example, logo y 900, pane y 300 and
        // padding 20 give 580.
        scrollPane.setHeight(
            imgLogo.y - scrollPane.y - BoardLayout.extraPadding
        )
        scrollPane.setScrollbarsVisible(true)
        // Marks the pane for layout again with its new size on the next layout pass.
        scrollPane.invalidate()

        this.scrollPaneContent = scrollPane

        // Debug output of the pane's final bottom and height, only when AppLog.enabled is true.
        if (AppLog.enabled) {
            Gdx.app.log("app", "scrollPaneContent.y = " + scrollPane.y + ", h = " + this.scrollPaneContent.height)
        }
        stage.addActor(this.scrollPaneContent)
    }


    /**
     * First row: the section heading in the second-title color at lineSmallRatio scale.
     */
    private fun addSecondTitle(scrollPaneContent: Table) {
        val labelStyle = Label.LabelStyle()
        labelStyle.font = Theme.font()
        labelStyle.fontColor = Color.valueOf(Theme.secondTitleColor())
        val labelText: String
        var isTwoLineText: Boolean
        // AR and FA are split at 28 characters and always treated as two lines. Other
        // right-to-left languages use getFittedText with 28 and the dialog-count flag, and
        // left-to-right text is one line.
        if (Lang.isCurrentRtl()) {
            isTwoLineText = SceneManager.getInstance().dialogCount >= 2
            if (Lang.code == Lang.Language.AR) {
                labelText = Lang.splitLines(Lang.getString("consent_second_title"), 28, false)
                isTwoLineText = true
            } else {
                if (Lang.code == Lang.Language.FA) {
                    labelText = Lang.splitLines(Lang.getString("consent_second_title"), 28, false)
                    isTwoLineText = true
                } else {
                    labelText = Lang.getFittedText("consent_second_title", 28)
                }
            }

        } else {
            isTwoLineText = false
            labelText = Lang.getString("consent_second_title")
        }
        val label = Label(
            /* text = */ labelText,
            /* style = */labelStyle
        )
        label.setFontScale(FontScaleRatios.lineSmallRatio)
        label.setWrap(!Lang.isCurrentRtl())
        label.setAlignment(
            if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft
        )
        // Two-line rows fix the cell height to a third of the label's current height; otherwise
        // the cell takes the label's preferred height, as table cells do by default.
        if (isTwoLineText)
            scrollPaneContent
                .add(label)
                .align(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)
                .width(BoardLayout.tallSpace.toFloat())
                .height(label.height / 3)
                .row()
        else scrollPaneContent
            .add(label)
            .align(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)
            .width(BoardLayout.tallSpace.toFloat())
            .row()
    }


    /**
     * Second row: body text at lineTinyRatio, padded 6 units below the heading.
     */
    private fun addReadAndAcceptLine(
        scrollPaneContent: Table
    ) {
        val labelStyle = Label.LabelStyle()
        labelStyle.font = Theme.font()
        labelStyle.fontColor = Color.valueOf(Theme.bodyTextColor())
        val labelText: String
        var isTwoLineText: Boolean
        // Only FA is split (at 28) and marked two-line. AR uses the plain string, other
        // right-to-left languages use getFittedText at 28, and left-to-right text uses the plain
        // string.
        if (Lang.isCurrentRtl()) {
            isTwoLineText = false
            if (Lang.code == Lang.Language.AR) {
                labelText = Lang.getString("consent_read_and_accept")
            } else {
                if (Lang.code == Lang.Language.FA) {
                    labelText = Lang.splitLines(Lang.getString("consent_read_and_accept"), 28, false)
                    isTwoLineText = true
                } else {
                    labelText = Lang.getFittedText("consent_read_and_accept", 28)
                }
            }

        } else {
            labelText = Lang.getString("consent_read_and_accept")
            isTwoLineText = false
        }
        val label = Label(labelText, labelStyle)
        label.setFontScale(FontScaleRatios.lineTinyRatio)
        label.setWrap(!Lang.isCurrentRtl())
        label.setAlignment(
            if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft
        )
        // Both branches pad 6 above; only the two-line branch also fixes the height at a third of
        // the label height.
        if (isTwoLineText) scrollPaneContent
            .add(label)
            .align(
                if (!Lang.isCurrentRtl()) Align.topLeft else Align.topRight
            )
            .width(BoardLayout.tallSpace.toFloat())
            .height(label.height / 3)
            .padTop(6f)
            .row()
        else scrollPaneContent
            .add(label)
            .align(
                if (!Lang.isCurrentRtl()) Align.topLeft else Align.topRight
            )
            .width(BoardLayout.tallSpace.toFloat())
            .padTop(6f)
            .row()
    }


    /**
     * Third row: the privacy policy text followed by a period, in the link color, opening the
     * policy page when touched.
     */
    private fun addPrivacyPolicyLine(
        scrollPaneContent: Table
    ) {
        val labelStyle = Label.LabelStyle()
        labelStyle.font = Theme.font()
        labelStyle.fontColor = Color.valueOf(Theme.linkColor())
        val label = Label(
            /* text = */ Lang.combine(
                Lang.getString("consent_privacy_policy"),
                "."
            ),
            /* style = */labelStyle
        )
        label.setFontScale(FontScaleRatios.lineTinyRatio)
        label.setWrap(!Lang.isCurrentRtl())
        label.setAlignment(
            if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft
        )
        // Add listener to open privacy policy URL
        label.addListener(
            PrivacyPolicyListener(
                showAnimation = true,
                target = label,
                playSound = false,
                label = label
            )
        )
        scrollPaneContent
            .add(label)
            .align(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)
            .width(BoardLayout.tallSpace.toFloat())
            .padTop(6f)
            .row()
    }


    /**
     * Last row: the note to the user, padded 14 units below the row above.
     */
    private fun addNoteToUser(
        scrollPaneContent: Table
    ) {
        val labelStyle = Label.LabelStyle()
        labelStyle.font = Theme.font()
        labelStyle.fontColor = Color.valueOf(Theme.bodyTextColor())
        val labelText: String
        val isTwoLineText: Boolean
        // Right-to-left text is split at 32 characters for AR and FA and fitted to 32 for the
        // others; left-to-right text uses the plain string.
        if (Lang.isCurrentRtl()) {
            isTwoLineText = SceneManager.getInstance().dialogCount >= 2
            if (Lang.code == Lang.Language.AR) {
                labelText = Lang.splitLines(Lang.getString("consent_note_to_user"), 32, false)
            } else {
                if (Lang.code == Lang.Language.FA) {
                    labelText = Lang.splitLines(Lang.getString("consent_note_to_user"), 32, false)
                } else {
                    labelText = Lang.getFittedText("consent_note_to_user", 32)
                }
            }
        } else {
            isTwoLineText = false
            labelText = Lang.getString("consent_note_to_user")
        }
        val label = Label(labelText, labelStyle)
        label.setFontScale(FontScaleRatios.lineTinyRatio)
        label.setWrap(!Lang.isCurrentRtl())
        label.setAlignment(
            if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft
        )
        if (isTwoLineText) scrollPaneContent
            .add(label)
            .align(if (!Lang.isCurrentRtl()) Align.topLeft else Align.topRight)
            .width(BoardLayout.tallSpace.toFloat())
            .padTop(14f)
            .row()
        else scrollPaneContent
            .add(label)
            .align(if (!Lang.isCurrentRtl()) Align.topLeft else Align.topRight)
            .width(BoardLayout.tallSpace.toFloat())
            .padTop(14f)
            .row()
    }


    /**
     * Touch handler for the policy link; the flags choose whether target is animated and whether a
     * tap sound plays, while label is always animated.
     */
    class PrivacyPolicyListener(
        private val showAnimation: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val label: Label,
    ) : InputListener() {
        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            if (showAnimation) {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound) {
                SoundManager.playTapSound()
            }
            label.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear), Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                )
            )
            // The last action is recorded as leaving the app before the browser is opened.
            GameSettings.setLastAction(
                LastAction.OUTSIDE_APP
            )

            run {
                // Any exception from opening the URL is caught here, so the player sees an error
                // dialog and the handler still returns normally.
                try {
                    // RU users are sent to russianUrl; everyone else goes to englishUrl.
                    if (Lang.code == Lang.Language.RU) {
                        Gdx.net.openURI(
                            russianUrl
                        )
                    } else {
                        Gdx.net.openURI(
                            englishUrl
                        )
                    }
                } catch (e: Exception) {
                    // Logs the exception with tag "xo" and an empty message, then shows the
                    // combined error and retry text, split at 30 characters for right-to-left
                    // languages.
                    Gdx.app.error("xo", "", e)
                    DialogController.showError(
                        if (Lang.isCurrentRtl())
                            Lang.splitLines(
                                Lang.combine(
                                    Lang.getString("error_when_openning_try_again"),
                                    " ",
                                    Lang.getString("please_try_again")
                                ),
                                30,
                                false
                            )
                        else Lang.combine(
                            Lang.getString("error_when_openning_try_again"),
                            " ",
                            Lang.getString("please_try_again")
                        ),
                        false
                    )
                }
            }
            // Returned whether or not the URL opened, so this listener always consumes the touch.
            return true
        }
    }

}
