/*
 * Builds and shows the game's popups on SceneManager.stage: an error box, a yes/no question, a
 * toast, the end-of-game score dialog, a rank-up dialog and a timed join request. initDialogs
 * creates the error, question and toast widgets once, and initEndGameDialog creates the end-game
 * dialog and its skin; these must run before the matching show calls, because the fields are
 * lateinit. Each of those show calls refills text, colours and touch handlers on the stored
 * widget, while showCongrats and showJoinConfirm build a new skin and dialog on every call.
 * Right-to-left languages turn off label wrapping, pre-split long text with Lang.splitLines and
 * swap the order of paired cells. The join dialog runs a one-second countdown on the shared libGDX
 * Timer and calls declineJoin on the multiplayer service if neither button is pressed in time.
 */
package app.ads

import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.checker.TextFormatter
import app.game.GameSettings
import app.game.Lang
import app.achievements.PlayerProfile
import app.ui.ColorTextures
import app.ui.LabelStyles
import app.platform.Logger
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Timer

object DialogController {
    /**
     * Settings object that supplies the colour strings, read through Color.valueOf wherever a
     * colour is applied, and the label font used by the score table.
     */
    private val colors = ResourcesManager.settings

    /**
     * initDialogs builds the error, question and toast widgets, and initEndGameDialog builds the
     * end-game dialog and skinEndGame; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogError: Dialog
    lateinit var dialogQuestion: Dialog
    lateinit var dialogEndGame: Dialog
    lateinit var txtDialogMsgError: Label
    lateinit var txtDialogQuestion: Label
    lateinit var txtBtnDialogError: TextButton
    lateinit var txtBtnDialogQuestionYes: TextButton
    lateinit var txtBtnDialogQuestionNo: TextButton
    lateinit var txtBtnToastMsg: TextButton
    lateinit var txtBtnStyleToastMsg: TextButton.TextButtonStyle
    lateinit var skinEndGame: Skin
    // The toast's height as created; showToast starts each message from it.
    private var toastHeight = 0f
    /**
     * Replaced by a new dialog on each showJoinConfirm call; the countdown and the accept and
     * decline handlers act on whichever dialog was built last.
     */
    private lateinit var dialogJoinConfirm: Dialog
    private lateinit var txtJoinRoomTimeLeft: Label

    /**
     * The next number of seconds left that the countdown shows. startCountdown resets it to 29 on
     * each call, the second after the "30" that showJoinConfirm puts in txtJoinRoomTimeLeft.
     */
    private var joinTimeLeft: Int = 30

    // Counts down once per second; declines the join request when time runs out.
    private fun startCountdown() {
        // Trace: showJoinConfirm shows "30". The ticks at 1 to 29 seconds show 29 down to 1, and
        // the colour switches to declineColor when "10" is shown at 20 seconds. The tick at 30
        // seconds finds 0, shows "0" and declines.
        joinTimeLeft = 29
        // The first run is one second after scheduling, and it repeats every second until
        // something calls Timer.instance().clear().
        Timer.instance().scheduleTask(
            object : Timer.Task() {
                override fun run() {
                    if (joinTimeLeft == 0) {
                        txtJoinRoomTimeLeft.setText("0")
                        // clear() removes every task on the shared Timer instance, which stops
                        // this countdown from firing again.
                        Timer.instance().clear()
                        // The game scene is resumed only when it is the active scene. The accept
                        // path in showJoinConfirm never resumes it.
                        if (SceneManager.sceneType == SceneManager.SceneType.GAME) {
                            SceneManager.gameScene?.resume()
                        }
                        ServiceManager.multiPlayerApi.declineJoin()
                        dialogJoinConfirm.cancel()
                        dialogJoinConfirm.hide()
                        dialogJoinConfirm.remove()
                        return
                    }

                    if (joinTimeLeft == 10) {
                        txtJoinRoomTimeLeft.color = Color.valueOf(ResourcesManager.settings.declineColor)
                    }
                    // The post-decrement shows the current value and leaves the next one for the
                    // following tick.
                    txtJoinRoomTimeLeft.setText((joinTimeLeft--).toString())
                }
            }, 1f, 1f
        )
    }

    /**
     * Lays out a 260 by 80 table in two rows: player one's marker, "VS" and player two's marker,
     * with the three scores beneath them. gameScores is read at index 0 (player one), 1 (draws)
     * and 2 (player two), so it needs at least three entries.
     */
    private fun buildScoreTable(gameScores: IntArray): Table {
        val scoreTable = Table()

        scoreTable.setSize(260f, 80f)
        // Centres the table horizontally: x = (referenceWidth - 260) / 2.
        scoreTable.x = (BoardLayout.referenceWidth - scoreTable.width) / 2
        scoreTable.y = BoardLayout.sliderStep.toFloat()

        val titleStyle = Label.LabelStyle().apply { font = colors.labelFont }
        // The !! throws a NullPointerException if the current checker set has no marker for either
        // player.
        val xMarker = GameSettings.checkerSet.playerOneMarker!!
        val oMarker = GameSettings.checkerSet.playerTwoMarker!!
        val xImage = Image(xMarker)
        val markerSize = BoardLayout.handleInset
        xImage.setSize(markerSize.toFloat(), markerSize.toFloat())
        // uniform() gives every uniform cell the same size, so "VS" stays centred between the two
        // markers of equal handleInset size.
        scoreTable.add(xImage).uniform().width(markerSize.toFloat()).height(markerSize.toFloat()).center()
        val vsLabel = Label("VS", titleStyle)
        vsLabel.setFontScale(0.55f)
        vsLabel.color = Color.valueOf(colors.vsColor)
        vsLabel.setAlignment(Align.center)
        scoreTable.add(vsLabel)
            .uniform()
            .width(markerSize.toFloat())
            .height(markerSize.toFloat())
            .expandX()
            .center()
        val oImage = Image(oMarker)
        oImage.setSize(markerSize.toFloat(), markerSize.toFloat())
        scoreTable.add(oImage).uniform().width(markerSize.toFloat()).height(markerSize.toFloat()).center()

        scoreTable.row()

        // Each score cell sits 10 below the marker row and is kept uniform with the others, so
        // each score lines up under its marker column.
        val scoreXLabel = Label("${gameScores[0]}", titleStyle)
        scoreXLabel.setFontScale(FontScaleRatios.overlayRatio)
        scoreXLabel.color = Color.valueOf(colors.scoreXColor)
        scoreXLabel.setAlignment(Align.center)
        scoreTable.add(scoreXLabel)
            .height(markerSize.toFloat())
            .padTop(10f)
            .center()
            .uniform()
        val scoreDrawLabel = Label("${gameScores[1]}", titleStyle)
        scoreDrawLabel.setFontScale(FontScaleRatios.overlayRatio)
        scoreDrawLabel.color = Color.valueOf(colors.scoreTieColor)
        scoreTable.add(scoreDrawLabel)
            .height(markerSize.toFloat())
            .padTop(10f)
            .center()
            .uniform()
        val scoreOLabel = Label("${gameScores[2]}", titleStyle)
        scoreOLabel.setFontScale(FontScaleRatios.overlayRatio)
        scoreOLabel.color = Color.valueOf(colors.scoreOColor)
        scoreOLabel.setAlignment(Align.center)
        scoreTable.add(scoreOLabel)
            .height(markerSize.toFloat())
            .padTop(10f)
            .center()
            .uniform()
        return scoreTable
    }

    /**
     * Creates the error dialog once; showError later swaps its text, colour and button handler.
     * The label is 80 narrower than referenceWidth and padded 42 on each side.
     */
    private fun createErrorDialog() {
        val message = TextFormatter.fallbackErrorText()
        val rm = ResourcesManager.instance
        txtDialogMsgError = Label(message, rm.skin).apply {
            setFontScale(FontScaleRatios.navIconRatio)
            // Wrapping is off in right-to-left languages; showError sets wrap and alignment again
            // on every call.
            setWrap(!Lang.isCurrentRtl())
        }
        // The two spaces on each side widen the button text on top of its 4-unit side padding.
        txtBtnDialogError = TextButton(Lang.concat("  ", Lang.get("ok"), "  "), rm.skin, "default").apply {
            setSize(200f, 50f)
            setTransform(true)
            label.setFontScale(FontScaleRatios.toastRatio)
            label.color = Color.WHITE
            padLeft(4f)
            padRight(4f)
        }

        dialogError = Dialog("", rm.skin, "dialog")
        dialogError.setWidth(BoardLayout.referenceWidth)
        dialogError.padTop(40f)
        dialogError.padBottom(4f)
        dialogError.contentTable.apply {
            add(txtDialogMsgError).width(BoardLayout.referenceWidth - 80).padTop(56f).padLeft(42f).padRight(42f).row()
        }
        dialogError.buttonTable.apply {
            padTop(20f)
            add(txtBtnDialogError)
                .growX()
                .fillX()
                .height(50f)
        }
        // Maps BACK and ESCAPE to the result true, so Dialog closes on either key without a button
        // press.
        dialogError.key(Input.Keys.BACK, true).key(Input.Keys.ESCAPE, true)
        // pack() sizes the dialog to its content; showError packs again once the real message is
        // set.
        dialogError.pack()
    }

    /**
     * Built once with a default message; showQuestion replaces the message, both button texts and
     * both handlers.
     */
    private fun createQuestionDialog() {
        val message = Lang.get("error_online_access_old_app_v")
        val rm = ResourcesManager.instance
        txtDialogQuestion = Label(message, rm.skin).apply {
            setFontScale(FontScaleRatios.navIconRatio)
            setWrap(!Lang.isCurrentRtl())
            setAlignment(Align.center)
        }

        txtBtnDialogQuestionYes = TextButton(Lang.concat("  ", Lang.get("yes"), "  "), rm.skin, "default").apply {
            setSize(200f, 50f)
            setTransform(true)
            label.setFontScale(FontScaleRatios.toastRatio)
            label.color = Color.CYAN
            padLeft(4f)
            padRight(4f)
        }

        txtBtnDialogQuestionNo = TextButton(Lang.concat("  ", Lang.get("no"), "  "), rm.skin, "default").apply {
            setSize(200f, 50f)
            setTransform(true)
            label.setFontScale(FontScaleRatios.toastRatio)
            label.color = Color.WHITE
            padLeft(4f)
            padRight(4f)
        }

        dialogQuestion = Dialog("", rm.skin, "dialog")
        dialogQuestion.setWidth(BoardLayout.referenceWidth)
        dialogQuestion.padBottom(20f)

        dialogQuestion.contentTable.apply {
            add(txtDialogQuestion).width(BoardLayout.referenceWidth - 80).padTop(20f).padLeft(20f).growX().fillX().row()
        }
        dialogQuestion.buttonTable.apply {
            width = 460f
            padTop(20f)
            // Right-to-left languages reverse the button order, putting No first and Yes second.
            if (Lang.isCurrentRtl()) {
                add(txtBtnDialogQuestionNo).width(200f).height(50f)
                add(txtBtnDialogQuestionYes).width(200f).height(50f)
            } else {
                add(txtBtnDialogQuestionYes).width(200f).height(50f)
                add(txtBtnDialogQuestionNo).width(200f).height(50f)
            }
        }
        dialogQuestion.key(Input.Keys.BACK, true).key(Input.Keys.ESCAPE, true)
        dialogQuestion.pack()
    }

    /**
     * Builds the single toast button that every showToast call reuses. Its background is a solid
     * black drawable of smallScreenWidth by smallScreenHeight.
     */
    private fun createToastButton() {
        val upTexture = ColorTextures.solidDrawable(
            BoardLayout.smallScreenWidth.toInt(),
            BoardLayout.smallScreenHeight.toInt(),
            Color(0f, 0f, 0f, 1f)
        )
        txtBtnStyleToastMsg = TextButton.TextButtonStyle().apply {
            up = upTexture
            font = ResourcesManager.instance.bmpFontMain
            fontColor = Color.valueOf(colors.toastFontColor)
        }

        txtBtnToastMsg = TextButton("", txtBtnStyleToastMsg).apply {
            setTransform(true)
            label.setFontScale(FontScaleRatios.captionLargeRatio)
            label.setAlignment(Align.center)
            label.setWrap(true)
            // Centred on the reference screen using the button's size while its text is empty;
            // later texts do not re-centre it.
            x = BoardLayout.referenceWidth / 2f - width / 2f
            y = BoardLayout.referenceHeight / 2f - height / 2f
            isVisible = false
        }
        toastHeight = txtBtnToastMsg.height
    }

    /**
     * Fills and shows the dialog built by initEndGameDialog: a status line in the given colour,
     * the score table, and a bar with menu and continue labels. A call made while the dialog is
     * still on a stage does nothing. Each label handler removes the dialog, which lets the next
     * call through the hasParent guard.
     */
    fun showGameEnd(
        gameScores: IntArray,
        statusMsg: String,
        color: Color,
        onBackPressedCallback: CallbackResult<Void?>,
        onContinuePressedCallback: CallbackResult<Void?>,
    ) {
        if (dialogEndGame.hasParent()) {
            return
        }
        // What an earlier showing added goes first, so the dialog holds one of each row.
        dialogEndGame.contentTable.clearChildren()
        dialogEndGame.buttonTable.clearChildren()

        SoundManager.fadeMusic()

        // Worked cases: Arabic or Farsi split the message at 23 with 20 padding, and any other
        // right-to-left language splits at 15 with 30 padding. Left-to-right text stays whole and
        // wraps instead.
        var statusPad = 30f
        val finalStatusMsg = if (Lang.isCurrentRtl()) {
            var lineLength = 23
            if (Lang.getLanguage() == Lang.Language.AR || Lang.getLanguage() == Lang.Language.FA) {
                statusPad = 20f
            } else {
                lineLength = 15
            }
            Lang.splitLines(statusMsg, lineLength, false)
        } else {
            statusMsg
        }
        val statusLabel = Label(finalStatusMsg, skinEndGame).apply {
            setFontScale(FontScaleRatios.spacingRatioN)
            this.color = color
            setAlignment(Align.center)
            setWrap(!Lang.isCurrentRtl())
            setOrigin(Align.center)
        }

        val sTable = buildScoreTable(gameScores)
        // Gives the label the score table's width of 260; the cell added next sets its own width
        // from the dialog.
        statusLabel.setWidth(sTable.width)

        dialogEndGame.contentTable
            .add(statusLabel)
            .center()
            .padTop(statusPad).padBottom(statusPad)
            .width(dialogEndGame.width)
            .expandX()
            .row()

        dialogEndGame.contentTable
            .add(sTable)
            .width(sTable.width)
            .height(sTable.height)
            .center()
            .row()

        val menuLabel = Label(Lang.get("menu"), skinEndGame).apply {
            setFontScale(FontScaleRatios.spacingRatioO)
            setOrigin(Align.center)
            setAlignment(Align.center)
            this.color = Color.valueOf(colors.menuLabelColor)
        }

        val continueLabel = Label(Lang.get("continue"), skinEndGame).apply {
            setOrigin(Align.center)
            setAlignment(Align.center)
            setFontScale(FontScaleRatios.spacingRatioO)
            this.color = Color.valueOf(colors.continueLabelColor)
        }

        // Acts on press, not on release, because touchDown is overridden without ClickListener's
        // own handling. The dialog is removed before the callback runs, so the callback sees it
        // off the stage.
        menuLabel.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                menuLabel.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear),
                    )
                )
                SoundManager.playClickSound()
                dialogEndGame.cancel()
                dialogEndGame.remove()
                onBackPressedCallback.onResult(null)
                return true
            }
        })

        // Same press handling as the menu label, but it reports through the continue callback.
        continueLabel.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                continueLabel.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear),
                    )
                )
                SoundManager.playClickSound()
                dialogEndGame.cancel()
                dialogEndGame.remove()
                onContinuePressedCallback.onResult(null)
                return true
            }
        })
        // A 1x1 texture in backgroundColor, which the drawable stretches over the whole button
        // bar.
        val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply {
            setColor(Color.valueOf(colors.backgroundColor))
            setFilter(Pixmap.Filter.NearestNeighbour)
            fill()
            fillRectangle(0, 0, getWidth(), getHeight())
        }

        val bgTextureData = Texture(pixmap, Pixmap.Format.RGBA8888, false)
        val backgroundTexture = TextureRegion(bgTextureData)
        val backgroundDrawable = TextureRegionDrawable(backgroundTexture)
        // Building the Texture copies the pixels, so the pixmap can be disposed at once; the
        // texture stays in use by the drawable.
        pixmap.dispose()

        dialogEndGame.buttonTable.apply {
            background = backgroundDrawable
            padBottom(6f)
            if (Lang.isCurrentRtl()) {
                // Each label takes half of scoreWidth. Right-to-left languages put continue on the
                // left and menu on the right.
                add(continueLabel).left().pad(6f).width(BoardLayout.scoreWidth / 2)
                add(menuLabel).right().pad(6f).width(BoardLayout.scoreWidth / 2)
            } else {
                add(menuLabel).left().pad(6f).width(BoardLayout.scoreWidth / 2)
                add(continueLabel).right().pad(6f).width(BoardLayout.scoreWidth / 2)
            }
        }
        // show() adds the dialog to the stage, which keeps hasParent true until a label handler
        // removes it.
        dialogEndGame.show(SceneManager.stage)
    }

    /**
     * Shows the rank-up dialog for the player's current rank, using STUDENT when no rank is set.
     * Showing it clears the pending award (PlayerProfile.isAwarded).
     */
    fun showCongrats(onContinuePressedCallback: CallbackResult<Void?>) {
        // A new skin is made on every call, and the rank texture is loaded before rankImage reads
        // rm.rankTexture.
        val rm = ResourcesManager.instance
        val skinBar = rm.createDefaultSkin()
        rm.loadRankTexture()

        val currentRank = PlayerProfile.getInstance().rank ?: PlayerProfile.Rank.STUDENT

        val congratsLabel = Label(Lang.get("congrats"), skinBar).apply {
            setAlignment(Align.center)
            setFontScale(FontScaleRatios.congratsRatio)
            color = Color.valueOf(colors.congratsColor)
        }

        val rankImage = Image(rm.rankTexture).apply {
            setSize(BoardLayout.grandMasterHeight, BoardLayout.baseHeight)
        }

        val rankDetailLabel = Label(
            TextFormatter.format(Lang.get("you_got_rank"), " ", currentRank.translatedName, "!", s = 24),
            skinBar
        ).apply {
            setWrap(!Lang.isCurrentRtl())
            setAlignment(Align.center)
            setFontScale(FontScaleRatios.menuItemRatio)
        }

        // Fixed at scoreWidth by scoreHeight, with the background's minimum sizes raised to match
        // so layout does not shrink the dialog below it.
        val congratsDialog = Dialog("", skinBar, "dialog")
        congratsDialog.setWidth(BoardLayout.scoreWidth)
        congratsDialog.setHeight(BoardLayout.scoreHeight)
        congratsDialog.background.setMinWidth(BoardLayout.scoreWidth)
        congratsDialog.background.setMinHeight(BoardLayout.scoreHeight)
        congratsDialog.contentTable.align(Align.top)
        congratsDialog.contentTable
            .add(congratsLabel).padTop(30f).padBottom(BoardLayout.stripeScale).center().row()
        congratsDialog.contentTable
            .add(rankImage).center().width(rankImage.width).height(rankImage.height).row()
        congratsDialog.contentTable
            .add(rankDetailLabel).padTop(BoardLayout.footerScale).center().width(BoardLayout.scoreWidth).row()

        // The top rank gets no next-rank lines. For every other rank the content table narrows to
        // scoreWidth - 20 and gains the next rank's name and its to-do text.
        if (!currentRank.isMaxRank()) {
            val nextRankLabel = Label(
                TextFormatter.format(
                    Lang.get("next_rank"),
                    " - ",
                    currentRank.nextRank.translatedName,
                    ".",
                    s = when (Lang.getLanguage()) {
                        Lang.Language.HE -> 24
                        Lang.Language.FA -> 26
                        else -> 30
                    }
                ), skinBar
            ).apply {
                setWrap(!Lang.isCurrentRtl())
                setAlignment(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)
                setFontScale(FontScaleRatios.subLabelRatio)
                color = Color.valueOf("#D2D2D2")
            }
            // In right-to-left languages wrapping is off, so the text is pre-split by
            // Lang.splitLines with 24 for Hebrew, 26 for Arabic, 28 for Farsi and 30 otherwise.
            val nextRankTodoLabel =
                Label(if (Lang.isCurrentRtl()) Lang.splitLines(
                    currentRank.nextTranslatedTodo,
                    when (Lang.getLanguage()) {
                        Lang.Language.HE -> 24
                        Lang.Language.AR -> 26
                        Lang.Language.FA -> 28
                        else -> 30
                    },
                    false
                )
                else currentRank.nextTranslatedTodo, skinBar).apply {
                    setWrap(!Lang.isCurrentRtl())
                    setAlignment(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)
                    setFontScale(FontScaleRatios.subLabelRatio)
                    color = Color.valueOf("#D2D2D2")
                }

            congratsDialog.contentTable.setWidth(BoardLayout.scoreWidth - 20)
            congratsDialog.contentTable.align(Align.center)
            congratsDialog.contentTable
                .add(nextRankLabel).center().padTop(BoardLayout.footerGap).padRight(10f).padLeft(10f).width(BoardLayout.scoreWidth - 20f).row()
            congratsDialog.contentTable
                .add(nextRankTodoLabel).center().padRight(10f).padLeft(10f).width(BoardLayout.scoreWidth - 20f).row()
        }

        val continueLabel = Label(Lang.get("continue"), skinBar).apply {
            setOrigin(Align.center)
            setAlignment(Align.center)
            setFontScale(FontScaleRatios.spacingRatioO)
            color = Color.valueOf(colors.accentColor)
        }

        continueLabel.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                continueLabel.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                SoundManager.playTapSound()
                // The callback runs before the dialog is cancelled, hidden and removed. Returning
                // false means this listener does not claim the touch.
                onContinuePressedCallback.onResult(null)
                congratsDialog.cancel()
                congratsDialog.hide()
                congratsDialog.remove()
                return false
            }
        })

        // A solid 1x1 backgroundColor drawable, stretched behind the continue bar.
        val backgroundDrawable = ColorTextures.solidDrawable(1, 1, Color.valueOf(colors.backgroundColor))

        congratsDialog.buttonTable.apply {
            width = BoardLayout.scoreWidth
            padTop(20f)
            background = backgroundDrawable
            padBottom(20f)
            add(continueLabel).center().width(BoardLayout.scoreWidth)
        }

        congratsDialog.show(SceneManager.stage)
        SoundManager.playLevelUp()
        // Cleared right after the dialog is shown, so the award counts as delivered once it is
        // displayed.
        PlayerProfile.getInstance().isAwarded = false
    }

    /**
     * Builds a new join-request dialog for username with a 30-second countdown and Accept and
     * Decline labels. Every exit clears the shared Timer and removes the dialog. Accept calls
     * acceptJoin; Decline and the timeout resume the game scene when it is active and call
     * declineJoin.
     */
    fun showJoinConfirm(username: String) {
        val rm = ResourcesManager.instance
        val skinBar = rm.createDefaultSkin()

        val labelMsg = Label(
            TextFormatter.format(
                username,
                " ",
                Lang.get("user_join_notification"),
                s = 24,
            ),
            LabelStyles.create(
                bitmapFont = rm.bmpFontMain,
                color = Color.WHITE
            )
        ).apply {
            setWrap(!Lang.isCurrentRtl())
            setFontScale(FontScaleRatios.toolbarRatio)
            setAlignment(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)
        }

        val labelWaiting = Label(Lang.get("waiting"), skinBar).apply {
            color = Color.valueOf(colors.waitingColor)
            setFontScale(FontScaleRatios.badgeRatio)
        }

        // Starts at "30", so the label is correct before the first tick shows 29 a second later.
        txtJoinRoomTimeLeft = Label("30", skinBar).apply {
            setFontScale(FontScaleRatios.badgeRatio)
            setOrigin(Align.center)
        }

        val labelAccept = Label(Lang.get("accept"), skinBar).apply {
            setOrigin(Align.center)
            setAlignment(Align.center)
            setFontScale(FontScaleRatios.toastRatio)
            color = Color.valueOf(colors.accentColor)
        }
        labelAccept.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                labelAccept.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                SoundManager.playTapSound()
                // acceptJoin is sent before the timer is cleared; the dialog is then cancelled,
                // hidden and removed.
                ServiceManager.multiPlayerApi.acceptJoin()
                Timer.instance().clear()
                dialogJoinConfirm.cancel()
                dialogJoinConfirm.hide()
                dialogJoinConfirm.remove()
                return false
            }
        })

        val labelDecline = Label(Lang.get("decline"), skinBar).apply {
            setOrigin(Align.center)
            setAlignment(Align.center)
            setFontScale(FontScaleRatios.toastRatio)
            color = Color.valueOf(colors.declineColor)
        }
        labelDecline.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                labelDecline.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                SoundManager.playTapSound()
                // Runs the same steps as the timeout branch in startCountdown, but at once on
                // Decline.
                if (SceneManager.sceneType == SceneManager.SceneType.GAME) {
                    SceneManager.gameScene?.resume()
                }
                ServiceManager.multiPlayerApi.declineJoin()
                Timer.instance().clear()
                dialogJoinConfirm.cancel()
                dialogJoinConfirm.hide()
                dialogJoinConfirm.remove()
                return false
            }
        })

        dialogJoinConfirm = Dialog("", skinBar, "dialog")
        dialogJoinConfirm.setWidth(BoardLayout.scoreWidth)
        dialogJoinConfirm.setHeight(BoardLayout.scoreHeight)
        dialogJoinConfirm.background.setMinWidth(BoardLayout.scoreWidth)
        dialogJoinConfirm.contentTable.align(Align.top)
        // colspan(2) lets the message span both cells of the countdown row below it.
        dialogJoinConfirm.contentTable
            .add(labelMsg).width(BoardLayout.scoreWidth).center().padTop(30f).padLeft(6f).padRight(6f).padBottom(20f).expandX().colspan(2).row()
        // The first cell of the countdown row is right-aligned and the second left-aligned, so
        // "waiting" and the seconds sit side by side. Right-to-left languages swap the two.
        dialogJoinConfirm.contentTable
            .add(if (Lang.isCurrentRtl()) txtJoinRoomTimeLeft else labelWaiting).right().padBottom(30f)
        dialogJoinConfirm.contentTable
            .add(if (Lang.isCurrentRtl()) labelWaiting else txtJoinRoomTimeLeft).left().padBottom(30f).row()
        dialogJoinConfirm.buttonTable.setBackground(ColorTextures.solidDrawable(1, 1, Color.valueOf(colors.backgroundColor)))
        dialogJoinConfirm.buttonTable.padBottom(6f)
        // Accept goes on the left and Decline on the right; right-to-left languages swap them.
        dialogJoinConfirm.buttonTable.add(if (Lang.isCurrentRtl()) labelDecline else labelAccept).left().pad(6f).padRight(8f)
        dialogJoinConfirm
            .buttonTable.add(if (Lang.isCurrentRtl()) labelAccept else labelDecline).right().pad(6f).padLeft(8f)

        dialogJoinConfirm.pack()

        // The countdown starts just before show, so the first tick lands about one second after
        // the dialog appears.
        startCountdown()

        dialogJoinConfirm.show(SceneManager.stage)
    }

    /**
     * Must run before showGameEnd, which only refills this dialog. The dialog is fixed to
     * scoreWidth by scoreHeight, and its content is top-aligned.
     */
    fun initEndGameDialog() {
        skinEndGame = ResourcesManager.instance.createDefaultSkin()
        dialogEndGame = Dialog("", skinEndGame)
        dialogEndGame.setWidth(BoardLayout.scoreWidth)
        dialogEndGame.setHeight(BoardLayout.scoreHeight)
        dialogEndGame.background.setMinWidth(BoardLayout.scoreWidth)
        dialogEndGame.background.setMinHeight(BoardLayout.scoreHeight)
        dialogEndGame.contentTable.align(Align.top)
    }

    /**
     * Must run before showError, showDefaultError, showQuestion or showToast, which only reuse the
     * widgets built here.
     */
    fun initDialogs() {
        createErrorDialog()
        createQuestionDialog()
        createToastButton()
    }

    /**
     * Shows msg in the shared error dialog. Listeners are cleared first, so repeated calls leave
     * one handler on the OK button. With forceFinish the message turns red and the button only
     * flushes the Logger, leaving the dialog open; otherwise the message is white and the button
     * closes the dialog.
     */
    fun showError(msg: String, forceFinish: Boolean) {
        dialogError.run {
            txtBtnDialogError.clearListeners()
            if (forceFinish) {
                txtDialogMsgError.color = Color.RED
                txtBtnDialogError.addListener(object : InputListener() {
                    override fun touchDown(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        button: Int
                    ): Boolean {
                        txtBtnDialogError.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )

                        Logger.flush()

                        return true
                    }
                })
            } else {
                txtDialogMsgError.color = Color.WHITE
                txtBtnDialogError.addListener(object : InputListener() {
                    override fun touchDown(
                        event: InputEvent?,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        button: Int
                    ): Boolean {
                        txtBtnDialogError.addAction(
                            Actions.sequence(
                                Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                            )
                        )

                        cancel()
                        hide()
                        remove()

                        return true
                    }
                })
            }

            // Wrap and alignment follow the current language, and pack() after setText resizes the
            // dialog to fit the new message.
            txtDialogMsgError.setWrap(!Lang.isCurrentRtl())
            txtDialogMsgError.setAlignment(if (Lang.isCurrentRtl()) Align.right else Align.left)
            txtDialogMsgError.setText(msg)
            txtDialogMsgError.invalidate()
            pack()
            show(SceneManager.stage)
        }
    }

    fun showDefaultError() {
        showError(TextFormatter.defaultErrorText(), false)
    }

    /**
     * Reuses the question dialog for msg and reports the choice through callbackResult: true for
     * the first button, false for the second. Neither handler hides the dialog.
     */
    fun showQuestion(
        forceFinish: Boolean,
        msg: String,
        callbackResult: CallbackResult<Boolean>
    ) {
        dialogQuestion.run {
            txtDialogQuestion.setWrap(!Lang.isCurrentRtl())
            txtDialogQuestion.setAlignment(if (Lang.isCurrentRtl()) Align.topRight else Align.topLeft)
            txtDialogQuestion.setText(msg)
            // Right-to-left languages label the buttons yes and no; other languages use ok and
            // cancel.
            if (Lang.isCurrentRtl()) {
                txtBtnDialogQuestionYes.setText("  ${Lang.get("yes")}  ")
                txtBtnDialogQuestionNo.setText("  ${Lang.get("no")}  ")
            } else {
                txtBtnDialogQuestionYes.setText("  ${Lang.get("ok")}  ")
                txtBtnDialogQuestionNo.setText("  ${Lang.get("cancel")}  ")
            }
            // Clearing first keeps a previous callbackResult from firing again on a later
            // question.
            txtBtnDialogQuestionYes.clearListeners()
            txtBtnDialogQuestionYes.addListener(object : InputListener() {
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    txtBtnDialogQuestionYes.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )

                    callbackResult.onResult(true)

                    return true
                }
            })

            txtBtnDialogQuestionNo.clearListeners()
            txtBtnDialogQuestionNo.addListener(object : InputListener() {
                override fun touchDown(
                    event: InputEvent?,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    txtBtnDialogQuestionNo.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )

                    callbackResult.onResult(false)

                    return true
                }
            })

            show(SceneManager.stage)
        }
    }

    /**
     * Shows msg on the stage for time seconds: a 0.2-second scale step, the delay, a 0.1-second
     * fade, then hide and removal. Example: with time 2 the toast stays up about 2.3 seconds.
     */
    fun showToast(msg: String, time: Float) {
        txtBtnToastMsg.run {
            label.setWrap(!Lang.isCurrentRtl())
            val hideAndRemove = Runnable {
                isVisible = false
                clearActions()
                remove()
            }
            val toastAnimation = SequenceAction(
                Actions.scaleTo(1f, 1f, 0.2f, Interpolation.linear),
                Actions.delay(time),
                Actions.fadeOut(0.1f),
                Actions.run(hideAndRemove)
            )
            // Drops the previous toast's actions, so its end cannot hide this one, and restores
            // full opacity, which its fade-out had lowered.
            clearActions()
            color.a = 1f
            setText(msg)
            // The height restarts from toastHeight on each call, so a long message's extra 50 is
            // not carried over to the next one.
            height = toastHeight
            if (Lang.isLongText(msg, null)) {
                height += 50
            }
            // When the stage is null the toast is not added to any stage, but it is still made
            // visible and given the animation.
            SceneManager.stage?.addActor(this)
            isVisible = true
            addAction(toastAnimation)
        }
    }
}
