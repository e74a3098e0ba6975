/*
 * Builds and runs the in-game pause overlay as a scene2d Dialog. The dialog holds a rank summary,
 * switches for auto-start, sound and music, a row of leaderboard, rate and share icons, and menu,
 * no-ads and resume actions. build must run first, because it calls initStyles and fills the
 * lateinit dialog, style and icon fields that showOnStage, hideDialog, dismiss and the listeners
 * read. Each tappable actor gets a small private listener that pulses it, may play a tap sound,
 * and then calls back into this screen or into a service reached through ServiceManager. Opening
 * the shop goes through sign-in, an optional parental gate and a deferred ShopDialog, whose close
 * handler sets the PAUSE_GAME overlay again. Spacing depends on BoardLayout.isShortScreen and the
 * current language, and right-to-left languages get mirrored rows.
 */
package app.unlock

import app.constants.AnalyticsEvent
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import app.ads.ConsentChecks
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.ServiceManager
import app.ads.SoundManager
import app.debug.AppLog
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import app.game.GameSettings
import app.game.Lang
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.achievements.LeaderboardManager as Leaderboards
import app.achievements.PlayerProfile
import app.services.GoogleServicesResult
import billing.ItemType
import app.platform.Logger

/**
 * Passes the PAUSE_GAME overlay type to BaseSubScene; the widgets and styles below exist only
 * after build has run.
 */
class PauseDialogScreen() : BaseSubScene(SceneManager.OverlayType.PAUSE_GAME)
{
    /**
     * Vertical gap that build splits in half, above and below the switch table. Lazy, so it is
     * worked out on first read from the screen size and language at that moment, then kept.
     * Example: a short screen in Hebrew matches no AR/FA case and falls to the short-screen case,
     * giving 30. A tall screen in Hebrew gives 40, and a tall screen in English gives 50.
     */
    val rowSpacing: Float by lazy {
        when {
            BoardLayout.isShortScreen() && Lang.code in setOf(Lang.Language.AR, Lang.Language.FA) -> 0f
            BoardLayout.isShortScreen() -> 30f
            Lang.code in setOf(Lang.Language.AR, Lang.Language.FA, Lang.Language.HE) -> 40f
            else -> 50f
        }
    }

    /**
     * Top padding of the menu row, the first action row under the icons. Any short screen takes 14
     * before language is checked, so Arabic on a short screen gets 14, not 40.
     */
    val topMargin: Float by lazy {
        when {
            BoardLayout.isShortScreen() -> 14f
            Lang.code in setOf(Lang.Language.AR, Lang.Language.FA, Lang.Language.HE) -> 40f
            else -> 60f
        }
    }
    /**
     * Top padding of the no-ads and resume rows and bottom padding under the resume row. It is 0
     * only on a short screen in Arabic or Farsi. Hebrew is not in the third case, so a tall screen
     * in Hebrew gets 30.
     */
    val bottomPadding: Float by lazy {
        when {
            BoardLayout.isShortScreen() && Lang.code in setOf(Lang.Language.AR, Lang.Language.FA) -> 0f
            BoardLayout.isShortScreen() -> 14f
            Lang.code in setOf(Lang.Language.AR, Lang.Language.FA) -> 20f
            else -> 30f
        }
    }
    /**
     * Top padding above each audio switch row; the auto-start row is first and gets none. The case
     * order matches bottomPadding, but Arabic and Farsi get 10 on tall screens.
     */
    val sectionPadding: Float by lazy {
        when {
            BoardLayout.isShortScreen() && Lang.code in setOf(Lang.Language.AR, Lang.Language.FA) -> 0f
            BoardLayout.isShortScreen() -> 14f
            Lang.code in setOf(Lang.Language.AR, Lang.Language.FA) -> 10f
            else -> 30f
        }
    }
    /**
     * Gap between a switch label and its switch, put on whichever side of the label faces the
     * switch.
     */
    private val sideMargin = 30f

    /**
     * Stacks three rows: auto-start, sound, then music. Each row adds two cells, so the table has
     * two columns. pack sets the table to its preferred size, and build later copies that width to
     * the icon row.
     */
    private fun createToggleTable(): Table
    {
        val table = Table()
        table.width = BoardLayout.DIALOG_WINDOW_WIDTH
        table.align(Align.center)
        addAutoStartRow(table)
        addAudioRow(table, false)
        addAudioRow(table, true)
        table.pack()
        return table
    }

    /**
     * Adds a label and switch row bound to GameSettings.instance.isAutoStartRound. It reads
     * txtStylePref and imgBtnStyleSwitch, so initStyles must have run first.
     */
    private fun addAutoStartRow(table: Table)
    {
        val title = Lang.combine(Lang.get("dialog_pause_auto_start_round"), " :")

        val lbl = Label(title, txtStylePref)
        // The auto-start label uses FontScaleRatios.dialogGap, while the audio labels use cardGap.
        lbl.setFontScale(FontScaleRatios.dialogGap)

        lbl.color = Color.valueOf(ResourcesManager.settings.prefLabelColor)

        val imgBtn = ImageButton(imgBtnStyleSwitch)
        imgBtn.setSize(BoardLayout.scoreBoxGap, BoardLayout.scoreBoxInset)
        imgBtn.setOrigin(Align.center)
        imgBtn.isTransform = true // We must do this to enable actions

        // The switch is passed as both target and button, so the listener pulses the switch it
        // reads.
        val btnClkLstnr = AutoStartToggleListener(true, imgBtn, true, imgBtn)
        imgBtn.addListener(btnClkLstnr)

        // The listener is already attached here. scene2d's Button fires a ChangeEvent on
        // programmatic changes by default, so when the saved value is true this assignment reaches
        // AutoStartToggleListener, which writes the same value back.
        imgBtn.isChecked = GameSettings.instance.isAutoStartRound

        // Add the row to the table, mirrored for right-to-left languages
        if (Lang.currentRtl)
        {
            // The switch comes first, then the label, aligned right, with sideMargin on its left
            // toward the switch.
            table.add(imgBtn).width(imgBtn.width).height(imgBtn.height).center()
            table.add(lbl).padLeft(sideMargin).right().row()
        }
        else
        {
            // The label comes first, aligned left, with sideMargin on its right toward the switch.
            table.add(lbl).left().padRight(sideMargin)
            table.add(imgBtn).width(imgBtn.width).height(imgBtn.height).center().row()
        }

    }

    /**
     * Same row shape as the auto-start row. isMusic picks the title key, the starting state read
     * from SoundManager, and the flag that AudioToggleListener writes. createToggleTable calls it
     * with false and then true, so sound sits above music.
     */
    private fun addAudioRow(table: Table, isMusic: Boolean)
    {
        val title: String

        if (isMusic)
        {
            title = Lang.combine(Lang.get("music"), " :")
        }
        else
        {
            title = Lang.combine(Lang.get("sound"), " :")
        }

        val lbl = Label(title, txtStylePref)
        lbl.setFontScale(FontScaleRatios.cardGap)

        lbl.color = Color.valueOf(ResourcesManager.settings.prefLabelColor)

        val imgBtn = ImageButton(imgBtnStyleSwitch)
        imgBtn.setSize(BoardLayout.scoreBoxGap, BoardLayout.scoreBoxInset)
        imgBtn.setOrigin(Align.center)
        imgBtn.isTransform = true // We must do this to enable actions

        val btnClkLstnr = AudioToggleListener(true, 
            imgBtn, true, isMusic, imgBtn
        )
        imgBtn.addListener(btnClkLstnr)

        // The starting state copies the current SoundManager flag. As with the auto-start switch,
        // the listener is attached before this is set.
        imgBtn.isChecked = if (isMusic)
        {
            SoundManager.instance.isMusicOn()
        }
        else
        {
            SoundManager.instance.isSoundOn()
        }

        // Add the row to the table, mirrored for right-to-left languages
        if (Lang.currentRtl)
        {
            // sectionPadding goes on both cells, so the whole row moves down by the same amount.
            table.add(imgBtn).padTop(sectionPadding).width(imgBtn.width).height(imgBtn.height).center()
            table.add(lbl).padTop(sectionPadding).padLeft(sideMargin).right().row()
        }
        else
        {
            table.add(lbl).padTop(sectionPadding).left().padRight(sideMargin)
            table.add(imgBtn).padTop(sectionPadding).width(imgBtn.width).height(imgBtn.height).center().row()
        }
    }

    /**
     * Set only by initStyles. Reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txtStylePref: Label.LabelStyle
    lateinit var txtStyleAward: Label.LabelStyle
    lateinit var imgBtnStyleSwitch: ImageButton.ImageButtonStyle


    /**
     * Builds two label styles on ResourcesManager.settings.font and the switch style from the game
     * switch regions. The two label styles share the font but are separate objects.
     */
    private fun initStyles()
    {
        val txtStylePref = Label.LabelStyle()
        val settings = ResourcesManager.settings
        txtStylePref.font = settings.font
        this.txtStylePref = txtStylePref

        val txtStyleAward = Label.LabelStyle()
        txtStyleAward.font = settings.font
        this.txtStyleAward = txtStyleAward

        val rm = ResourcesManager.instance
        val switchOff = rm.gameSwitchOff
        val switchOn = rm.gameSwitchOn

        // For right-to-left languages, the off and on regions are mirrored horizontally to match
        // the reversed row layout. TextureRegion.flip changes the region object it is called on.
        if (Lang.currentRtl)
        {
            switchOff.flip(true, false)
            switchOn.flip(true, false)
        }

        // up is drawn while the button is unchecked and checked while isChecked is true, so the
        // ImageButton swaps images as the state changes.
        val imgBtnStyleSwitch = ImageButton.ImageButtonStyle()
        imgBtnStyleSwitch.up = TextureRegionDrawable(switchOff)
        imgBtnStyleSwitch.checked = TextureRegionDrawable(switchOn)
        this.imgBtnStyleSwitch = imgBtnStyleSwitch

    }

    /**
     * Created in build. showOnStage, hideDialog and dismiss all assume build has already run.
     */
    lateinit var dialogPause: Dialog

    /**
     * Kept so RateDeclinedCallback can remove the rate icon. createIconRow also stores the
     * leaderboard and share icons in the two fields below.
     */
    lateinit var imgIcRate: Image
    lateinit var leaderboardIcon: Image
    lateinit var shareIcon: Image

    /**
     * Creates every widget and lays out the dialog. exit is run by both menu listeners after the
     * dialog is hidden. initStyles must come first, because the rank, switch and icon helpers read
     * the lateinit styles.
     */
    fun build(exit: () -> Unit)
    {
        initStyles()

        // One dimmed skin supplies the dialog window style and the label style of the three action
        // labels.
        val skin = ResourcesManager.instance.createDimSkin()

        // This is the resume label, despite the name lblBtnNo. It is yellow, while the menu and
        // no-ads labels are light gray.
        val lblBtnNo = Label(Lang.get("dialog_pause_resume"), skin.get(Label.LabelStyle::class.java))
        lblBtnNo.setFontScale(FontScaleRatios.tabGap)
        lblBtnNo.color = Color.YELLOW
        lblBtnNo.setAlignment(Align.center)
        lblBtnNo.setOrigin(Align.center) // Setup change in proportions to be from the center of the button
        // The label is passed as both target and label, so one tap starts two identical pulse
        // sequences on the same actor.
        val btnNoClicked = ResumeLabelListener(true, lblBtnNo, true, lblBtnNo, this)
        lblBtnNo.addListener(btnNoClicked)

        val lblMenu = Label(Lang.get("dialog_pause_menu"), skin.get(Label.LabelStyle::class.java))
        lblMenu.setFontScale(FontScaleRatios.menuGap)
        lblMenu.color = Color.LIGHT_GRAY
        lblMenu.setAlignment(Align.center)
        lblMenu.setOrigin(Align.center) // Setup change in proportions to be from the center of the button
        lblMenu.addListener(
            MenuLabelListener(
                true, lblMenu, true, lblMenu, this, exit
            )
        )

        var lblAdsButtonChange = Label(Lang.get("dialog_pause_no_ads"), skin.get(Label.LabelStyle::class.java))
        lblAdsButtonChange.setFontScale(FontScaleRatios.rowGap)
        lblAdsButtonChange.color = Color.LIGHT_GRAY
        lblAdsButtonChange.setAlignment(Align.center)
        lblAdsButtonChange.setOrigin(Align.center) // Setup change in proportions to be from the center of the button
        lblAdsButtonChange.addListener(
            NoAdsLabelListener(
                true, lblAdsButtonChange, true, lblAdsButtonChange, this
            )
        )

        // The menu icon's listener pulses the icon and also the menu label. It is built with
        // playSound false, so a tap on the icon plays no tap sound, unlike a tap on the label.
        val icMenu = Image(ResourcesManager.instance.gameIcMenu)
        icMenu.setSize(BoardLayout.scoreBoxHeight, BoardLayout.scoreBoxHeight)
        icMenu.setOrigin(Align.center) // Setup change in proportions to be from the center of the button
        icMenu.addListener(
            MenuIconListener(
                true, icMenu, false, lblMenu, this, exit
            )
        )

        val icAdd = Image(ResourcesManager.instance.gameIcNoAds)
        icAdd.setSize(BoardLayout.scoreBoxHeight, BoardLayout.scoreBoxHeight)
        icAdd.setOrigin(Align.center) // Setup change in proportions to be from the center of the button
        icAdd.addListener(
            NoAdsIconListener(
                true, icAdd, false, icAdd, this
            )
        )

        // Like the menu icon, the resume icon also pulses lblBtnNo and plays no tap sound.
        val icPlay = Image(ResourcesManager.instance.gameIcContinue)
        icPlay.setSize(BoardLayout.scoreBoxHeight, BoardLayout.scoreBoxHeight)
        icPlay.setOrigin(Align.center) // Setup change in proportions to be from the center of the button
        icPlay.addListener(
            ResumeIconListener(
                true, icPlay, false, lblBtnNo, this
            )
        )

        //build dialogs
        dialogPause = Dialog("", skin)
        dialogPause.width = BoardLayout.DIALOG_WINDOW_WIDTH
        dialogPause.height = BoardLayout.DIALOG_WINDOW_HEIGHT
        dialogPause.setFillParent(true)
        dialogPause.align(Align.center)
        // contentTable gets two columns: each action row has an icon and a label, and the three
        // upper tables span both columns through colspan(2).
        dialogPause.contentTable.center()

        // Rank info, toggles and the icon row
        val rankTable = createRankTable()
        val toggleTable = createToggleTable()
        val tbRowLast = createIconRow()

        // The icon row's width is set to the packed switch table's width, so the two line up.
        tbRowLast.setWidth(toggleTable.width)

        // Half of rowSpacing goes under the rank table and the other half above the icon row, so
        // the switches sit between equal gaps.
        dialogPause.contentTable.add(rankTable).top().colspan(2).padBottom(rowSpacing / 2f).row()

        dialogPause.contentTable.add(toggleTable).center().colspan(2).row()

        dialogPause.contentTable.add(tbRowLast).top().colspan(2).padTop(rowSpacing / 2f)
            .row()

        // Right-to-left rows put the label first and the icon second, with the 12 and 100 paddings
        // swapped, so the icon sits 100 from the right edge.
        if (Lang.currentRtl)
        {
            dialogPause.contentTable.add(lblMenu).padTop(topMargin).expandX().padRight(12f).padLeft(100f)
            dialogPause.contentTable.add(icMenu).padTop(topMargin).padRight(100f).width(icMenu.width)
                .height(icMenu.height).row()

            // The no-ads row is added only when ConsentChecks.isNotIran is true; otherwise the
            // resume row follows the menu row directly.
            if (ConsentChecks.isNotIran)
            {
                dialogPause.contentTable.add(lblAdsButtonChange).padTop(bottomPadding).expandX()
                    .padRight(12f).padLeft(100f)
                dialogPause.contentTable.add(icAdd).padTop(bottomPadding).padRight(100f)
                    .width(icMenu.width).height(icMenu.height).row()
            }

            // bottomPadding also goes under the resume row, which is the last row of the content.
            dialogPause.contentTable.add(lblBtnNo).padTop(bottomPadding).expandX().padRight(12f).padLeft(100f)
                .padBottom(bottomPadding)
            dialogPause.contentTable.add(icPlay).padTop(bottomPadding).padRight(100f).padBottom(bottomPadding)
                .width(icMenu.width).height(icMenu.height).row()
        }
        else
        {
            // Left-to-right rows put the icon in the first column, 100 from the left edge and 12
            // from its label. expandX on the label gives it the remaining width.
            dialogPause.contentTable.add(icMenu).padTop(topMargin).padLeft(100f).width(icMenu.width)
                .height(icMenu.height)
            dialogPause.contentTable.add(lblMenu).padTop(topMargin).expandX().padLeft(12f).padRight(100f).row()

            if (ConsentChecks.isNotIran)
            {
                // icAdd and icPlay take icMenu's size; all three icons were set to scoreBoxHeight
                // on both sides.
                dialogPause.contentTable.add(icAdd).padTop(bottomPadding).padLeft(100f).width(icMenu.width)
                    .height(icMenu.height)
                dialogPause.contentTable.add(lblAdsButtonChange).padTop(bottomPadding).expandX()
                    .padLeft(12f).padRight(100f).row()
            }

            dialogPause.contentTable.add(icPlay).padTop(bottomPadding).padLeft(100f).width(icMenu.width)
                .height(icMenu.height).padBottom(bottomPadding)
            dialogPause.contentTable.add(lblBtnNo).padTop(bottomPadding).expandX().padBottom(bottomPadding)
                .padLeft(12f).padRight(100f).row()
        }

        // The back key reaching the dialog resumes the game. With consumeEvent false the event is
        // reported as not handled.
        val backKeyClicked = BackKeyListener(true,false, this)
        // The listener is attached to the dialog itself. Dialog.show gives the dialog keyboard
        // focus, so key events reach it while the dialog is shown.
        dialogPause.addListener(backKeyClicked)

        // Lays out the content once now, before the first show.
        dialogPause.layout()
    }

    /**
     * Sets the PAUSE_GAME overlay before showing. Dialog.show adds the dialog to the stage, packs
     * it, takes keyboard and scroll focus and fades it in.
     */
    fun showOnStage(stage: Stage)
    {
        SceneManager.instance.overlayType = SceneManager.OverlayType.PAUSE_GAME
        dialogPause.show(stage)
    }

    /**
     * Group.clear removes the dialog's children, actions and listeners, including BackKeyListener,
     * and remove then detaches it at once. This happens without a fade and leaves overlayType
     * unchanged, unlike hideDialog.
     */
    fun dismiss()
    {
        dialogPause.clear()
        dialogPause.remove()
    }

    /**
     * Sets the overlay to NONE first. Dialog.hide then fades the dialog out and removes it from
     * the stage, keeping its widgets, so showOnStage can show the same dialog again.
     */
    fun hideDialog()
    {
        SceneManager.instance.overlayType = SceneManager.OverlayType.NONE
        dialogPause.hide()
    }

    /**
     * Logs the shop event, then signs in. The sign-in result goes to onShopSignInResult together
     * with this screen, which decides whether the shop opens. The pause dialog stays shown the
     * whole time.
     */
    private fun openShop()
    {
        ServiceManager.requireInstance().serviceApi.logEvent(AnalyticsEvent.GAME_PAUSE_SHOP)
        ServiceManager.requireInstance().serviceApi.signIn(true) { onShopSignInResult(this, it) }
    }

    /**
     * Tells the service API the shop is opening, then posts createShopDialog through
     * Logger.postRunnable, so the dialog is built in that posted runnable rather than inside the
     * calling callback.
     */
    private fun showShopDialog()
    {
        ServiceManager.requireInstance().serviceApi.onShopOpening()
        Logger.postRunnable { createShopDialog() }
    }

    /**
     * Hides the dialog first, which also sets overlayType to NONE, then resumes the game scene if
     * SceneManager has one. With no scene, the dialog still closes.
     */
    private fun resumeGame()
    {
        hideDialog()
        val scene = SceneManager.instance.gameScene
        scene?.resume()
    }


    /**
     * Resumes on touch down, not on release. target and label each get a 0.1 second pulse: scale
     * to 0.9 over 0.05 seconds, then back to 1.0 over 0.05 seconds, around the centre origin set
     * in build.
     */
    private class ResumeLabelListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val label: Label,
        private val pauseDialog: PauseDialogScreen
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }
            if (AppLog.enabled)
                Logger.debug("app", "dialogPause resume clicked")
            label.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )
            pauseDialog.resumeGame()
            // Returning false means the stage gives this listener no touch focus, so it receives
            // no touchUp or drag for this touch. The base ClickListener touchDown is not called,
            // so its click tracking stays unused.
            return false
        }
    }

    /**
     * Treats a keyDown of Input.Keys.BACK or ESCAPE as resume. handle returns consumeEvent, not
     * whether the key matched.
     */
    private class BackKeyListener(
        private val playSound: Boolean,
        private val consumeEvent: Boolean,
        private val pauseDialog: PauseDialogScreen
    ) : EventListener
    {
        override fun handle(event: Event?): Boolean
        {
            var handled = false

            // Non-input events and input other than a back keyDown fall through and are reported as
            // not handled.
            if (event is InputEvent)
            {
                // Key-up and typed events for the same keys do not match, so only the press
                // resumes.
                if (event.type == InputEvent.Type.keyDown &&
                    (event.keyCode == Input.Keys.BACK || event.keyCode == Input.Keys.ESCAPE))
                {
                    if (playSound)
                    {
                        SoundManager.playButtonClick()
                    }
                    // stop halts further propagation of the key event, even though handled may
                    // still come out false.
                    event.stop()
                    if (AppLog.enabled)
                        Logger.debug("app", "dialogPause back clicked")
                    SoundManager.instance.playClickSound()
                    pauseDialog.resumeGame()
                    handled = consumeEvent
                }
            }

            return handled
        }
    }

    /**
     * Same steps as ResumeLabelListener. build passes the icon as target and the resume label as
     * label, so a tap on the icon also pulses the text beside it.
     */
    private class ResumeIconListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val label: Label,
        private val pauseDialog: PauseDialogScreen
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }
            if (AppLog.enabled)
                Logger.debug("app", "dialogPause resume clicked")
            label.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )
            pauseDialog.resumeGame()
            return false
        }
    }

    /**
     * Hides the dialog before calling exit, so overlayType is already NONE when build's exit
     * callback runs.
     */
    private class MenuLabelListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val label: Label,
        private val pauseDialog: PauseDialogScreen,
        private val exit: () -> Unit
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }
            if (AppLog.enabled)
                Logger.debug("app", "PauseMenu menu clicked")
            label.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )
            pauseDialog.hideDialog()
            this.exit()
            return false
        }
    }

    /**
     * Same steps as MenuLabelListener; build creates it with playSound false and the menu label as
     * label.
     */
    private class MenuIconListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val label: Label,
        private val pauseDialog: PauseDialogScreen,
        private val exit: () -> Unit
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }
            if (AppLog.enabled)
                Logger.debug("app", "PauseMenu menu clicked")
            label.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )
            pauseDialog.hideDialog()
            this.exit()
            return false
        }
    }

    /**
     * Starts the shop flow through openShop without hiding the pause dialog, so the dialog stays
     * under the shop.
     */
    private class NoAdsLabelListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val label: Label,
        private val pauseDialog: PauseDialogScreen
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }
            if (AppLog.enabled)
                Logger.debug("app", "PauseMenu no ads clicked")
            label.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )
            pauseDialog.openShop()
            return false
        }
    }

    /**
     * Same flow as NoAdsLabelListener. build passes the icon as both target and image, so two
     * pulses run on it together.
     */
    private class NoAdsIconListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val image: Image,
        private val pauseDialog: PauseDialogScreen
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }
            if (AppLog.enabled)
                Logger.debug("app", "PauseMenu no ads clicked")
            image.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )
            pauseDialog.openShop()
            return false
        }
    }

    /**
     * Pulses the icon, then logs GAME_PAUSE_IC_SHARE and asks the service API to share with a null
     * argument. Nothing here changes the dialog.
     */
    private class ShareIconListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val image: Image
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }

            image.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )

            ServiceManager.requireInstance().serviceApi.logEvent(AnalyticsEvent.GAME_PAUSE_IC_SHARE)
            ServiceManager.requireInstance().serviceApi.share(null)

            return false
        }
    }

    /**
     * Runs when RateDialog reports a decline. It logs the decline, removes the rate icon from the
     * icon row and repacks the row.
     */
    private class RateDeclinedCallback(
        private val pauseDialog: PauseDialogScreen,
        private val table: Table
    ) : CallbackResult<Void?>
    {
        override fun onResult(v: Void?)
        {
            //analytics
            ServiceManager.requireInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME_PAUSE)

            //Remove the rate icon and pack
            pauseDialog.imgIcRate.remove()
            // pack works out the row's size again from what is left in it.
            table.pack()
        }
    }

    /**
     * Apart from the pulse and sound, a tap does nothing unless ConsentChecks.isRemoteEnabled is
     * true. In that case it logs the tap and shows RateDialog only when
     * rateLimitsManager.canShowRateDialog allows, handing the icon row to the decline callback.
     */
    private class RateIconListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val image: Image,
        private val pauseDialog: PauseDialogScreen,
        private val table: Table
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }

            image.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )

            if (ConsentChecks.isRemoteEnabled)
            {
                //analytics
                ServiceManager.requireInstance().serviceApi.logEvent(AnalyticsEvent.GAME_PAUSE_IC_RATE)

                //Try to show rate dialog if available
                if (ServiceManager.requireInstance().rateLimitsManager.canShowRateDialog())
                {
                    // The rate dialog goes on SceneManager's stage, the same one found through
                    // SceneManager.instance.
                    RateDialog().show(SceneManager.instance.stage, RateDeclinedCallback(pauseDialog, table))
                }
            }

            return false
        }
    }

    /**
     * Opens the leaderboard for the current game mode and level.
     */
    private class LeaderboardIconListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val image: Image
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }

            image.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1.0f, 1.0f, 0.05f)
                )
            )

            // The id is read at tap time from GameSettings boardSize and difficulty, so changing
            // either one picks a different board.
            val leaderboardId = Leaderboards.instance.getLeaderboardId(GameSettings.instance.boardSize, GameSettings.instance.difficulty)
            ServiceManager.requireInstance().serviceApi.showLeaderboard(leaderboardId)

            return false
        }
    }

    /**
     * createRankTable attaches this to the whole rank table. A tap anywhere in it opens the rank
     * screen through the service API; it is built with playSound false.
     */
    private class RankTableListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean
    ) : ClickListener()
    {
        override fun touchDown(
            event: InputEvent?,
            x: Float,
            y: Float,
            pointer: Int,
            button: Int
        ): Boolean
        {
            if (animate)
            {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f)
                    )
                )
            }
            if (playSound)
            {
                SoundManager.playTapSound()
            }

            ServiceManager.requireInstance().serviceApi.openRankScreen()

            return false
        }
    }

    /**
     * Builds a two-column block: the rank icon and its progress bar in a fixed-width left column,
     * and the next-rank and task labels in the rest. Example: with a dialog width of 600 and
     * dropdownOffset 40, rankWidth is 520. A left column of 120 then leaves 400 for the right
     * column, and 380 for each label after its 20 padding.
     */
    private fun createRankTable(): Table
    {
        val rankWidth = BoardLayout.DIALOG_WINDOW_WIDTH - (BoardLayout.dropdownOffset * 2)

        val tableRank = Table()
        tableRank.width = rankWidth
        tableRank.height = BoardLayout.scoreBoxWidth
        tableRank.align(Align.top)
        tableRank.addListener(
            RankTableListener(
                true, tableRank, false
            )
        )

        // Column sizes come from BoardLayout values converted to Float: the left width and icon
        // height, then the progress bar width and height.
        val rankWidthLeft = BoardLayout.grandMasterGap.toFloat()
        val rankHeightLeft = BoardLayout.defaultGap.toFloat()
        val rankWidthRight = BoardLayout.cardSpan.toFloat()
        val rankHeightRight = BoardLayout.dividerSpan.toFloat()

        val tableLeft = Table()
        tableLeft.width = rankWidthLeft
        tableLeft.align(if (Lang.currentRtl) Align.right else Align.left)
        val tableRight = Table()
        tableRight.width = rankWidth - rankWidthLeft
        tableRight.align(if (Lang.currentRtl) Align.right else Align.left)

        // A null rank falls back to SPIRIT for the two labels.
        val rank = PlayerProfile.getInstance().rank ?: PlayerProfile.Rank.SPIRIT

        //Rank icon
        ResourcesManager.instance.loadRankTexture()
        // loadRankTexture is called just before, so rankTexture is loaded when the Image reads it.
        val rankIcon = Image(ResourcesManager.instance.rankTexture)
        rankIcon.setSize(rankWidthLeft, rankHeightLeft)
        rankIcon.setOrigin(Align.center)

        // With no rank, the progress bar uses region 0. Otherwise the region is picked by the
        // rank's ordinal, so rankProgressRegions needs an entry at that ordinal.
        val rankProgressImage = if (PlayerProfile.getInstance().rank == null)
            ResourcesManager.instance.rankProgressRegions[0]
        else
            ResourcesManager.instance.rankProgressRegions[PlayerProfile.getInstance().rank!!.ordinal]

        //Progress bar underneath the icon
        val rankProgressIcon = Image(rankProgressImage)
        rankProgressIcon.setSize(rankWidthRight, rankHeightRight)

        //Create the rank and next step labels
        val rankLabel = createRankLabel(rank)
        val todoLabel = createTodoLabel(rank)

        tableLeft.add(rankIcon).width(rankIcon.width).height(rankIcon.height).center().row()
        tableLeft.add(rankProgressIcon).width(rankProgressIcon.width).height(rankProgressIcon.height)
            .padTop(6f).center()

        // Right-to-left mode adds tableRight before tableLeft, so the icon column lands on the
        // right. Both labels are right-aligned, with 20 padding on their right.
        if (Lang.currentRtl)
        {
            rankLabel.setAlignment(Align.right)
            todoLabel.setAlignment(Align.right)

            tableRight.padTop(8f)
            tableRight.add(rankLabel).right().padRight(20f).row()
            tableRight.add(todoLabel).width(rankWidth - tableLeft.width - 20f).right().padRight(20f)
                .padTop(6f).row()
            tableRank.add(tableRight).width(rankWidth - tableLeft.width)
            tableRank.add(tableLeft).width(rankWidthLeft).center().row()
        }
        else
        {
            // Left-to-right mode puts the icon column first. Both labels get a fixed width of
            // rankWidth minus the left column minus 20, which is the width their wrapping uses.
            tableRight.padTop(8f)
            tableRight.add(rankLabel).width(rankWidth - tableLeft.width - 20f).left().padLeft(20f)
                .row()
            tableRight.add(todoLabel).width(rankWidth - tableLeft.width - 20f).left().padLeft(20f)
                .padTop(10f).row()

            tableRank.add(tableLeft).center().width(rankWidthLeft)
            tableRank.add(tableRight).width(rankWidth - tableLeft.width)
        }

        return tableRank
    }

    /**
     * Grand masters get the "you got rank" text with the grand master name; every other rank shows
     * the translated name of rank.nextRank(). Wrapping is on only for left-to-right text, where
     * the cell width set in createRankTable limits each line.
     */
    private fun createRankLabel(rank: PlayerProfile.Rank): Label
    {
        val title = if (rank == PlayerProfile.Rank.GRAND_MASTER)
        {
            Lang.combine(
                Lang.get("you_got_rank"), " - ",
                Lang.get("rank_grand_master"), "."
            )
        }
        else
        {
            if (Lang.currentRtl)
            {
                Lang.combine(
                    Lang.get("next_rank"), " - ",
                    rank.nextRank().translatedName, "."
                )
            }
            else
            {
                Lang.combine(
                    Lang.get("next_rank"), " - ",
                    rank.nextRank().translatedName, "."
                )
            }
        }

        val rankLabel = Label(title, txtStyleAward)
        rankLabel.setFontScale(FontScaleRatios.captionRatioOrDefault())
        rankLabel.color = Color.WHITE
        rankLabel.setWrap(!Lang.currentRtl)

        return rankLabel
    }

    /**
     * Right-to-left text has wrapping off, so Lang.splitLines breaks it into lines with a length
     * per language: Arabic 26, Farsi 28, and 22 for the rest, Hebrew included. Left-to-right text
     * is kept whole and wrapped by the label at its cell width. A grand master has no next task
     * and gets an empty label.
     */
    private fun createTodoLabel(rank: PlayerProfile.Rank): Label
    {
        val wrapLength = when (Lang.code)
        {
            Lang.Language.AR -> 26
            Lang.Language.FA -> 28
            else -> 22
        }

        val todoText = if (rank == PlayerProfile.Rank.GRAND_MASTER)
        {
            ""
        }
        else
        {
            if (Lang.currentRtl)
            {
                val todoRaw = rank.nextTranslatedTodo
                Lang.splitLines(todoRaw, wrapLength, false)
            }
            else
            {
                rank.nextTranslatedTodo
            }
        }

        val todoLabel = Label(todoText, txtStyleAward)
        todoLabel.setFontScale(FontScaleRatios.captionRatioOrDefault())
        todoLabel.color = Color.valueOf("#f8ffc1")
        // The origin is centred so any scaling of the label happens around its middle.
        todoLabel.setOrigin(Align.center)
        todoLabel.setWrap(!Lang.currentRtl)

        return todoLabel
    }

    /**
     * Puts the leaderboard, rate and share icons in one row and stores each one in a field. The
     * rate icon sits in the middle, with 30 on both sides and expandX. Its listener gets this row
     * so a decline can repack it.
     */
    private fun createIconRow(): Table
    {
        val tbIconRow = Table()
        tbIconRow.width = BoardLayout.DIALOG_WINDOW_WIDTH
        tbIconRow.align(Align.center)

        val leaderboardTexture = ResourcesManager.instance.gameIcLeaderboard
        val leaderboardIcon = Image(leaderboardTexture)
        leaderboardIcon.setSize(BoardLayout.scoreBoxHeight, BoardLayout.scoreBoxHeight)
        leaderboardIcon.setOrigin(Align.center)
        leaderboardIcon.addListener(LeaderboardIconListener(true, leaderboardIcon, 
            false, leaderboardIcon
        ))
        tbIconRow.add(leaderboardIcon).align(Align.center)
        this.leaderboardIcon = leaderboardIcon

        // The rate icon is drawn with ResourcesManager's gameIcLeaderboard2 region.
        val rateTexture = ResourcesManager.instance.gameIcLeaderboard2
        val rateIcon = Image(rateTexture)
        rateIcon.setSize(BoardLayout.scoreBoxHeight, BoardLayout.scoreBoxHeight)
        rateIcon.setOrigin(Align.center)
        rateIcon.addListener(RateIconListener(true, rateIcon, 
            false, rateIcon, this, tbIconRow
        ))
        tbIconRow.add(rateIcon).align(Align.center).padLeft(30f).padRight(30f).expandX()
        imgIcRate = rateIcon

        val shareTexture = ResourcesManager.instance.gameIcShare
        val shareIcon = Image(shareTexture)
        shareIcon.setSize(BoardLayout.scoreBoxHeight, BoardLayout.scoreBoxHeight)
        shareIcon.setOrigin(Align.center)
        shareIcon.addListener(ShareIconListener(true, shareIcon, 
            false, shareIcon
        ))
        tbIconRow.add(shareIcon).align(Align.center)
        this.shareIcon = shareIcon

        // pack gives the row its preferred size; build then changes only its width.
        tbIconRow.pack()

        return tbIconRow
    }

    /**
     * Holds the shop flow and the two switch listeners. They keep no state of their own, so the
     * pause screen is passed in where needed.
     */
    companion object
    {
        // Only SUCCEED leads anywhere; any other result opens nothing. After sign-in, the shop
        // opens at once when the parental gate was already shown or strong parental moderation is
        // off in the general config. Otherwise the gate is checked, and onShopPurchaseChecked
        // receives its outcome.
        private fun onShopSignInResult(
            pauseDialog: PauseDialogScreen,
            googleServicesResult: GoogleServicesResult
        )
        {
            if (AppLog.enabled)
                Logger.debug("app","onShopClicked onSignInSucceeded isGoogleServicesConnected = $googleServicesResult")

            // For an enum entry, === compares the same instance that == would.
            if (googleServicesResult === GoogleServicesResult.SUCCEED)
            {
                if (GameSettings.isParentalGateShown() || !ServiceManager.requireInstance().generalConfigManager.generalConfig.isParentalControlStrongModeration)
                {
                    pauseDialog.showShopDialog()
                }
                else
                {
                    ServiceManager.requireInstance().serviceApi.checkParentalGate{
                        onShopPurchaseChecked( pauseDialog, it )
                    }
                }
            }
            else if (googleServicesResult === GoogleServicesResult.SUCCEED)
            {
            }
        }

        // Opens the shop only when the parental gate check returned true; false leaves the pause
        // dialog as it is.
        private fun onShopPurchaseChecked(
            pauseDialog: PauseDialogScreen,
            shouldOpen: Boolean
        )
        {
            if (shouldOpen)
                pauseDialog.showShopDialog()
        }

        // buildDialog runs before open. The close lambda ignores its first argument and passes
        // only the bought items on.
        private fun createShopDialog()
        {
            val shopDialog = ShopDialog()
            shopDialog.buildDialog()
            shopDialog.open { _, boughtItems ->
                onShopDialogClosed(shopDialog, boughtItems)
            }
        }

        // Sets the overlay back to PAUSE_GAME, since the pause dialog is still showing beneath,
        // then disposes the shop dialog. Ad icons are removed from the game scene only when the
        // bought items include unlock_hit_and_undo or full_version. A null set, or other items
        // only, leave them in place.
        private fun onShopDialogClosed(shopDialog: ShopDialog, boughtItems: Set<ItemType>?)
        {
            SceneManager.instance.overlayType = SceneManager.OverlayType.PAUSE_GAME
            shopDialog.dispose()

            if (boughtItems != null && (boughtItems.contains(ItemType.unlock_hit_and_undo) || boughtItems.contains(ItemType.full_version)))
            {
                val scene = SceneManager.instance.gameScene
                scene?.removeAdIcons()
            }
        }

        // ChangeListener runs after the button has toggled, so isChecked already holds the new
        // state. That state is written to SoundManager as music or as sound, depending on isMusic.
        private class AudioToggleListener(
            private val animate: Boolean,
            private val target: Actor,
            private val playSound: Boolean,
            private val isMusic: Boolean,
            private val button: ImageButton
        ) : ChangeListener()
        {
            override fun changed(
                event: ChangeListener.ChangeEvent,
                actor: Actor
            )
            {
                if (animate)
                {
                    target.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1.0f, 1.0f, 0.05f)
                        )
                    )
                }
                if (playSound)
                {
                    SoundManager.playTapSound()
                }
                if (isMusic)
                {
                    SoundManager.instance.setMusicOn(button.isChecked)
                }
                else
                {
                    SoundManager.instance.setSoundOn(button.isChecked)
                }
            }
        }

        // Pulses the switch and plays a tap sound like the other listeners, then saves the
        // switch's new checked state to GameSettings.
        private class AutoStartToggleListener(
            private val animate: Boolean,
            private val target: Actor,
            private val playSound: Boolean,
            private val button: ImageButton
        ) : ChangeListener()
        {
            override fun changed(
                event: ChangeListener.ChangeEvent,
                actor: Actor
            )
            {
                if (animate)
                {
                    target.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1.0f, 1.0f, 0.05f)
                        )
                    )
                }
                if (playSound)
                {
                    SoundManager.playTapSound()
                }
                // Stores the switch state in isAutoStartRound each time it changes.
                GameSettings.instance.isAutoStartRound = button.isChecked
            }
        }
    }
}
