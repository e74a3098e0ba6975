/*
 * Runs a full-screen overlay that checks four prerequisites for online play (network, Google Play
 * Games, latest app version and Google account sign-in) and opens the online multiplayer scene
 * once they pass. show builds the widgets, loads the stored step states from the service layer and
 * registers a network observer; each Continue press then checks the network, Google Play services,
 * the version result and finally account sign-in. Answers from the service layer are handed to the
 * main thread through platform.runOnMainThread before they touch widgets or state. The shared
 * stepResults map holds each step's outcome, and updateStepState mirrors it into that step's row
 * as a label colour and an icon. onClose reports back through the stored callback and then
 * disposes the scheduler, widgets and textures.
 */
package app.unlock

import app.ads.DialogController
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.SceneManager.OverlayType
import app.ads.SceneManager.SceneType
import app.ads.ServiceManager
import app.ads.SoundManager
import com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.constants.AnalyticsEvent
import app.debug.AppLog
import app.game.PlayerMode
import app.game.GameSettings
import app.game.Lang
import app.game.Lang.Language
import app.game.Lang.getRawString
import app.game.Lang.getString
import app.game.Lang.isCurrentRtl
import app.game.Lang.isRtlOnly
import app.game.Lang.splitLines
import app.services.GoogleServicesResult
import app.platform.Logger as platform
import app.ui.ColorTextures
import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * show must run before any other member, because it sets the lateinit callback and buildDialog
 * creates the lateinit widgets and scheduler.
 */
class OnlineAuthDialog: BaseSubScene(OverlayType.ONLINE_AUTH) {

    /**
     * The four prerequisites. Each has one row in the dialog and one entry in stepResults, and
     * isAllAccessStepsPassed needs every entry to be true.
     */
    enum class AuthStep {
        GooglePlayGames,
        GoogleAccountAuth,
        LatestAppVersion,
        Network
    }

    /**
     * Created in buildDialog. dispose removes it from its stage, so callbacks that find stage ==
     * null know the overlay has been closed.
     */
    private lateinit var dialog: Dialog
    private lateinit var mainLabelStyle: LabelStyle
    /**
     * Switched between a disabled "loading" state while a check runs and an enabled "continue"
     * state when the player may try again.
     */
    private lateinit var continueButton: TextButton
    /**
     * imageUp is the close texture and imageChecked the check icon, so a failed step row shows a
     * cross and a passed one a tick.
     */
    private lateinit var checkedButtonStyle: ImageButtonStyle
    /**
     * Bottom hint line; it shows the correct-time hint or, while offline, the no-network error in
     * the error colour.
     */
    private lateinit var noteLabel: Label

    /**
     * Set in show and invoked by onClose before the dialog is hidden and disposed.
     */
    private lateinit var callbackOnClose: CallbackResult<Unit>

    /**
     * Last known network state, written by the checkNetwork answer and by networkObserver; while
     * true, Continue skips the network query.
     */
    private var networkEnabled: Boolean = false

    /**
     * One-thread pool made in buildDialog and shut down in dispose; it only runs the sign-in wait
     * task.
     */
    private lateinit var scheduler: ScheduledExecutorService
    /**
     * Latest wait task; each scheduleWaitTask call replaces this reference, and
     * cancelScheduledTask acts only on the task it holds.
     */
    private var scheduledTask: ScheduledFuture<*>? = null

    /**
     * Sign-in waits scheduled since buildDialog. Once it passes 4, the sign-in is reset before the
     * next attempt.
     */
    private var waitTaskCount: Int = 0

    /**
     * Three-state results: null means not known yet, true passed and false failed. All start as
     * null.
     */
    private val stepResults: MutableMap<AuthStep, Boolean?>  = mutableMapOf(
        AuthStep.Network to null,
        AuthStep.GooglePlayGames to null,
        AuthStep.LatestAppVersion to null,
        AuthStep.GoogleAccountAuth to null
    )

    /**
     * Filled in buildDialog and cleared in dispose; updateStepState does nothing for a step whose
     * label or button is no longer here.
     */
    private val stepButtons = HashMap<AuthStep, ImageButton>()
    private val stepLabels = HashMap<AuthStep, Label>()
    /**
     * contentWidth is the reference width less iconPadding on both sides.
     */
    private val iconPadding = BoardLayout.overlayScale * 1.5f
    private val contentWidth = BoardLayout.referenceWidth - (iconPadding * 2)
    /**
     * For example, with contentWidth 450, borderPad 20, bannerHeightInt 40 and iconPadding 15, the
     * label column is 450 - 20 - 40 + 15 - 12 = 393.
     */
    private val labelWidth: Float =
        contentWidth - BoardLayout.borderPad - BoardLayout.bannerHeightInt + iconPadding - 12

    /**
     * Step icons start hidden and unchecked; updateStepState makes one visible when its step first
     * gets a result.
     */
    private fun createStepCheckBox(): ImageButton = ImageButton( checkedButtonStyle ).apply {
        setSize( BoardLayout.bannerHeightInt.toFloat(), BoardLayout.bannerWidthInt.toFloat() )
        setOrigin(Align.center)
        isChecked = false
        isVisible = false
    }

    /**
     * Closes the overlay on touch down rather than on release. Returning false tells scene2d that
     * this listener does not take the touch, so it gets no touchUp.
     */
    private fun createCloseImage(): Image = Image( ResourcesManager.onlineAuthCloseTexture ).apply {
        val size = BoardLayout.sixteenthSize.toFloat()
        setSize( size, size  )
        setOrigin( Align.center )
        addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                addAction(sequence(scaleTo(0.9f, 0.9f, 0.05f), scaleTo(1f, 1f, 0.05f)))
                addAction(sequence(scaleTo(0.9f, 0.9f, 0.05f), scaleTo(1f, 1f, 0.05f)))
                onClose()
                return false
            }
        })
    }

    /**
     * Sized to the screenWidthDp by screenHeightDp values; buildDialog gives its cell the same
     * size.
     */
    private fun createLogoImage(): Image = Image( ResourcesManager.onlineAuthLogo ).apply {
        setSize( BoardLayout.screenWidthDp, BoardLayout.screenHeightDp )
    }

    /**
     * Headline above the logo, drawn in white at the wide font scale.
     */
    private fun createMessageLabel(): Label {
        val text = getString("online_auth_using_server")
        return Label( text, mainLabelStyle ).apply {
            setFontScale( FontScaleRatios.wideRatio )
            setColor(Color.WHITE)
            setAlignment( Align.center )
            setOrigin( Align.center )
            // Label wrapping is off for right-to-left languages.
            wrap = !isCurrentRtl()
        }
    }

    /**
     * Step text for one row, aligned right in right-to-left languages so it sits next to its icon
     * on that side.
     */
    private fun createStepLabel(text: String): Label = Label( text, mainLabelStyle ).apply {
        setFontScale( FontScaleRatios.spacingRatioO )
        color = Color.valueOf( ResourcesManager.settings.textColor )
        wrap = !isCurrentRtl()
        setAlignment( if( isCurrentRtl() ) Align.right else Align.left )
    }

    /**
     * Builds the Continue button on a rounded drawable in the settings' button colour, with height
     * iconInset + 10 for both the drawable and the actor.
     */
    private fun createContinueButton(): TextButton {
        val width = BoardLayout.referenceWidth.toInt()
        val height = BoardLayout.iconInset + 10
        val buttonColor = Color.valueOf( ResourcesManager.settings.buttonColor )
        val imageTextureDrawable = ColorTextures.createRoundedDrawable( width, height, buttonColor )
        val textButtonStyle = TextButton.TextButtonStyle().apply {
            up = imageTextureDrawable
            fontColor = Color.WHITE
            font = ResourcesManager.bmpFontMain
        }
        val text = getRawString("continue")
        val fontColor = Color.WHITE
        return TextButton( text, textButtonStyle ).apply {
            label.setFontScale( FontScaleRatios.toastRatio )
            label.color = fontColor
            // TextButton is a Table, and scene2d draws a group's scale only while transform is on,
            // so the press animation needs this.
            this.isTransform = true
            this.height = BoardLayout.iconInset.toFloat() + 10
            addListener(object : ClickListener() {
                override fun touchDown(
                    event: InputEvent, x: Float, y: Float, pointer: Int, button: Int
                ): Boolean {
                    addAction(sequence(scaleTo(0.9f, 0.9f, 0.05f), scaleTo(1.0f, 1.0f, 0.05f)))
                    SoundManager.playTapSound()
                    SoundManager.getInstance().playClickSound()
                    addAction(sequence(scaleTo(0.9f, 0.9f, 0.05f), scaleTo(1.0f, 1.0f, 0.05f)))
                    // Runs the next check at once on touch down; the button is disabled by
                    // setContinueLoading until a result re-enables it.
                    onContinueClick()
                    return false
                }

            })
        }
    }

    /**
     * "Required" caption, added only for the compact layout.
     */
    private fun createRequiredLabel(): Label = Label( getString("required"), mainLabelStyle ).apply {
        setFontScale( FontScaleRatios.iconChipRatio )
        color = Color.valueOf( ResourcesManager.settings.requiredColor )
        setAlignment( Align.center )
        setOrigin( Align.center )
    }

    /**
     * Starts with the correct-time hint, the same text that syncTimeByInternet puts back later.
     */
    private fun createNoteLabel(): Label {
        val text = if( isCurrentRtl() ) {
            // Right-to-left text is split into lines by splitLines with a line length of 26
            // instead of being wrapped by the label.
            splitLines( getString("set_correct_time"), 26, false )
        } else {
            getString("set_correct_time")
        }
        return Label( text, mainLabelStyle).apply {
            setFontScale( FontScaleRatios.iconChipRatio )
            color = Color.valueOf( ResourcesManager.settings.requiredColor )
            setAlignment( if( isCurrentRtl() ) Align.right else Align.left )
            setOrigin( Align.center )
            wrap = !isCurrentRtl()
        }
    }

    /**
     * Asks the service layer whether Google Play services are available. On success the flow
     * branches on the version step: unknown starts the multiplayer connection, failed shows the
     * update question, and passed starts the Google account sign-in. On failure the row turns red,
     * Continue is re-enabled and an analytics event is sent.
     */
    private fun checkGoogleServices() {
        ServiceManager.requireInstance().serviceApi.checkGooglePlayServices( true ) { result ->
            if( AppLog.isEnabled ) {
                val thread = Thread.currentThread()
                platform.log(
                    "app",
                    "OnlineAuth handleAccessErrorOnClick isGooglePlayServicesAvailable = $result, " +
                    "currThread=$thread, signInServicesStartCount=$waitTaskCount"
                )
            }
            platform.runOnMainThread {
                // Closed meanwhile: the answer no longer has a dialog to go on with.
                if( dialog.stage == null ) return@runOnMainThread
                if( result == GoogleServicesResult.SUCCEED ) {
                    stepResults[AuthStep.GooglePlayGames] = true
                    updateStepState(AuthStep.GooglePlayGames, true)
                    //perform next step only if success!
                    val isLatestVersion = stepResults[AuthStep.LatestAppVersion]
                    // Version not known yet: the multiplayer connection is started and Continue
                    // stays in its loading state.
                    if( isLatestVersion == null ) {
                        ServiceManager.requireInstance().initMultiPlayer()
                        ServiceManager.requireInstance().multiPlayerApi.connect()
                    } else if( isLatestVersion == false ) {
                        updateStepState(AuthStep.LatestAppVersion, false)
                        showOldVersionError()
                        resetContinueButton()
                    } else if( isLatestVersion == true ) {
                        updateStepState(AuthStep.LatestAppVersion, true)
                        // If sign-in has not answered within the wait delay, Continue is
                        // re-enabled so the player can retry.
                        scheduleWaitTask {
                            resetContinueButton()
                        }
                        // The count was raised by scheduleWaitTask just above, so the fifth
                        // attempt (count 5) is the first to reset the sign-in.
                        if( waitTaskCount > 4 ) {
                            ServiceManager.requireInstance().serviceApi.resetSignIn()
                        }
                        //start sign-in Google account
                        ServiceManager.requireInstance().serviceApi.signInGoogleAccount { isSignedIn ->
                            if( AppLog.isEnabled ) {
                                platform.log(
                                    "app",
                                    "OnlineAuth handleAccessErrorOnClick signIn = $isSignedIn, currThread=${Thread.currentThread()}"
                                )
                            }
                            // Cancelled on the callback thread before the main-thread hop, so a
                            // timely answer keeps the wait task from re-enabling Continue later.
                            cancelScheduledTask()
                            platform.runOnMainThread {
                                if( dialog.stage == null ) return@runOnMainThread
                                if( isSignedIn ) {
                                    // A successful sign-in goes straight to the online scene.
                                    // GoogleAccountAuth in stepResults is set to true only from
                                    // fetchStepStates in checkRequiredSteps.
                                    startOnlineMultiplayer()
                                } else {
                                    updateStepState(AuthStep.GoogleAccountAuth, false)
                                    DialogController.showDefaultError()
                                    resetContinueButton()
                                    ServiceManager
                                        .requireInstance()
                                        .serviceApi
                                        .sendEvent( AnalyticsEvent.ONLINE_FAILED_TO_ACCESS_GOOGLE_AUTH )
                                }
                            }
                        }
                    }
                } else {
                    // Services unavailable: the version and sign-in steps are not tried.
                    updateStepState(AuthStep.GooglePlayGames, false)
                    resetContinueButton()
                    ServiceManager
                        .requireInstance()
                        .serviceApi
                        .sendEvent( AnalyticsEvent.ONLINE_FAILED_TO_ACCESS_GOOGLE_GAMES )
                }
            }
        }
    }

    /**
     * Builds all widgets and fills stepLabels and stepButtons. It also creates a new scheduler and
     * zeroes waitTaskCount, so it must run before anything schedules or updates a step.
     */
    private fun buildDialog() {
        ResourcesManager.loadOnlineAuthAtlas()
        createStyles()

        scheduler = Executors.newScheduledThreadPool(1)
        waitTaskCount = 0

        val skin = ResourcesManager.createBlackSkin()
        dialog = Dialog("", skin, "default" )

        // The dialog fills its parent. Its title label is removed, so the title table holds only
        // the close image at the top right.
        with( dialog ) {
            setWidth( BoardLayout.referenceWidth )
            setHeight( BoardLayout.referenceHeight )
            align(Align.center)
            setFillParent(true)
            titleLabel.remove()
            titleTable.top()
            contentTable.padTop( BoardLayout.bannerInset )
            buttonTable.bottom()
            buttonTable.padBottom( BoardLayout.bannerGap )
        }
        //create dialog content
        dialog.titleTable
            .add( createCloseImage() )
            .align( Align.right )
            .padRight( BoardLayout.bannerPad )
            .padTop( BoardLayout.topOffset + BoardLayout.bannerPad )
            .width( BoardLayout.sixteenthSize.toFloat() )
            .height( BoardLayout.sixteenthSize.toFloat() )
            .row()
        // Single widgets span two columns so that they line up over the two-column step rows
        // below.
        dialog.contentTable
            .add( createMessageLabel() )
            .width( contentWidth )
            .colspan( 2 )
            .center()
            .padBottom( BoardLayout.smallPad )
            .row()
        dialog.contentTable
            .add( createLogoImage() )
            .width( BoardLayout.screenWidthDp )
            .height( BoardLayout.screenHeightDp )
            .colspan( 2 )
            .center()
            .padBottom( if( isRtlOnly() ) BoardLayout.spacingPad.toFloat() / 4f else BoardLayout.smallPad.toFloat() / 2f )
            .row()
        // The required caption appears only in the compact layout.
        if( BoardLayout.isCompactLayout() ) {
            dialog.contentTable
                .add( createRequiredLabel() )
                .maxWidth( BoardLayout.referenceWidth )
                .colspan( 2 )
                .center()
                .padBottom( if( isRtlOnly() ) BoardLayout.spacingPad.toFloat() / 4f else BoardLayout.spacingPad.toFloat() / 2f )
                .row()
        }
        // Each row's label and icon are stored under its AuthStep, so updateStepState can find
        // them later by step.
        val googlePlayText = getRawString("google_play_games")
        val googlePlayLabel: Label = createStepLabel( googlePlayText )
        val googlePlayButton: ImageButton = createStepCheckBox()
        stepLabels[AuthStep.GooglePlayGames] = googlePlayLabel
        stepButtons[AuthStep.GooglePlayGames] = googlePlayButton
        val googleAccountText = getString("google_account_sign_in")
        val googleAccountLabel: Label = createStepLabel( googleAccountText )
        val googleAccountButton: ImageButton = createStepCheckBox()
        stepLabels[ AuthStep.GoogleAccountAuth ] = googleAccountLabel
        stepButtons[ AuthStep.GoogleAccountAuth ] = googleAccountButton
        val latestVersionText = getString("latest_app_version")
        val latestVersionLabel: Label = createStepLabel( latestVersionText )
        val latestVersionButton: ImageButton = createStepCheckBox()
        stepLabels[ AuthStep.LatestAppVersion ] = latestVersionLabel
        stepButtons[ AuthStep.LatestAppVersion ] = latestVersionButton

        val networkStateText = getString("network_connection")
        val networkStateLabel: Label = createStepLabel( networkStateText )
        val networkStateButton: ImageButton = createStepCheckBox()
        stepLabels[ AuthStep.Network ] = networkStateLabel
        stepButtons[ AuthStep.Network ] = networkStateButton

        // Right-to-left rows put the label first and the icon on the right edge. Only-RTL
        // languages use a quarter of spacingPad between rows, the other RTL case the full
        // spacingPad.
        if( isCurrentRtl() ) {
            val rowGap = if (isRtlOnly()) BoardLayout.spacingPad / 4f else BoardLayout.spacingPad.toFloat()
            dialog.contentTable.add(googlePlayLabel).width(labelWidth).right().padRight(BoardLayout.borderPad )
                .padBottom(rowGap)
            dialog.contentTable.add(googlePlayButton).width(googlePlayButton.width)
                .height(googlePlayButton.height).padRight(iconPadding).padBottom(rowGap).center()
                .row()
            dialog.contentTable.add(googleAccountLabel).width(labelWidth).right().padRight(BoardLayout.borderPad )
                .padBottom(rowGap)
            dialog.contentTable.add(googleAccountButton).width(googleAccountButton.width)
                .height(googleAccountButton.height).padRight(iconPadding).padBottom(rowGap).center()
                .row()
            dialog.contentTable.add(latestVersionLabel).width(labelWidth).right().padRight(BoardLayout.borderPad )
                .padBottom(rowGap)
            dialog.contentTable.add(latestVersionButton).width(latestVersionButton.width)
                .height(latestVersionButton.height).padRight(iconPadding).padBottom(rowGap).center()
                .row()
            dialog.contentTable.add(networkStateLabel).width(labelWidth).right().padRight(BoardLayout.borderPad )
                .padBottom(rowGap)
            dialog.contentTable.add(networkStateButton).width(networkStateButton.width)
                .height(networkStateButton.height).padRight(iconPadding).padBottom(rowGap).center()
                .row()
        } else {
            // Left-to-right rows put the icon first. Spanish and French use half of spacingPad
            // between rows, the other languages the full amount.
            val rowGap = if( Lang.instance.code == Language.ES || Lang.instance.code == Language.FR )
                BoardLayout.spacingPad / 2f else BoardLayout.spacingPad.toFloat()
            dialog.contentTable.add(googlePlayButton).width(googlePlayButton.width)
                .height(googlePlayButton.height).padLeft(iconPadding).padBottom(rowGap).align(Align.center)
            dialog.contentTable.add(googlePlayLabel).width(labelWidth).padLeft(BoardLayout.borderPad ).padBottom(rowGap)
                .left().row()
            dialog.contentTable.add(googleAccountButton).width(googleAccountButton.width)
                .height(googleAccountButton.height).padLeft(iconPadding).padBottom(rowGap).align(Align.center)
            dialog.contentTable.add(googleAccountLabel).width(labelWidth).padLeft(BoardLayout.borderPad ).padBottom(rowGap)
                .left().row()
            dialog.contentTable.add(latestVersionButton).width(latestVersionButton.width)
                .height(latestVersionButton.height).padLeft(iconPadding).padBottom(rowGap).align(Align.center)
            dialog.contentTable.add(latestVersionLabel).width(labelWidth).padLeft(BoardLayout.borderPad ).padBottom(rowGap)
                .left().row()
            dialog.contentTable.add(networkStateButton).width(networkStateButton.width)
                .height(networkStateButton.height).padLeft(iconPadding).padBottom(rowGap).align(Align.center)
            dialog.contentTable.add(networkStateLabel).width(labelWidth).padLeft(BoardLayout.borderPad ).padBottom(rowGap)
                .left().row()
        }

        noteLabel = createNoteLabel()
        // The note spans both columns at contentWidth - 20 and at most 50 high; only-RTL languages
        // get no extra padding above or below it.
        dialog.contentTable.add(noteLabel).width(contentWidth - 20).maxHeight(50f).colspan(2).align(Align.center)
            .padTop( if( isRtlOnly() ) 0f else BoardLayout.bannerOffsetSum / 3 )
            .padBottom( if( !isRtlOnly() ) BoardLayout.bannerOffsetSum else 0f )
            .row()
        continueButton = createContinueButton()
        dialog.buttonTable.add( continueButton ).width( BoardLayout.referenceWidth )
            .height( continueButton.height )
            .row()

        // The back key closes the dialog. The event is stopped so it does not reach other
        // listeners.
        dialog.addListener(object : EventListener {
            // Only keyDown of BACK or ESCAPE is handled; the method returns false on every path.
            override fun handle(event: Event): Boolean {
                if (event is InputEvent) {
                    if (event.type == InputEvent.Type.keyDown &&
                        (event.keyCode == Input.Keys.BACK || event.keyCode == Input.Keys.ESCAPE)) {
                        SoundManager.playButtonClick()
                        event.stop()
                        if( AppLog.isEnabled ) {
                            platform.log("app", "dialogOnlineAuth back clicked")
                        }
                        SoundManager.getInstance().playClickSound()
                        onClose()
                        return false
                    }
                }
                return false
            }
        })
    }

    /**
     * Must run before any label or icon is created, because they read mainLabelStyle and
     * checkedButtonStyle.
     */
    private fun createStyles() {
        mainLabelStyle = LabelStyle().apply {
            font = ResourcesManager.settings.font
        }
        checkedButtonStyle = ImageButtonStyle().apply {
            imageUp = TextureRegionDrawable( ResourcesManager.onlineAuthCloseTexture )
            imageChecked = TextureRegionDrawable( ResourcesManager.onlineAuthIcChecked )
        }
    }

    /**
     * Counts entries that are exactly true, so null and false both fail. For example, three true
     * entries and one null give 3 against a map size of 4, which returns false.
     */
    private fun isAllAccessStepsPassed(): Boolean {
        var stepCount = 0
        for ((key, value) in stepResults) {
            if( AppLog.isEnabled ) {
                platform.log("app", "OnlineAuth isAllAccessStepsPassed iterate steps: $key = $value")
            }
            if( value == true ) {
                stepCount++
            }
        }
        return stepCount == stepResults.size
    }

    /**
     * Switches to the online multiplayer scene in ONLINE player mode, then calls onClose so that
     * the callback and disposal still run.
     */
    private fun startOnlineMultiplayer() {
        val sceneManager = SceneManager.instance
        sceneManager.overlayType = OverlayType.NONE
        GameSettings.getInstance().playerMode = PlayerMode.ONLINE
        sceneManager.changeScene(SceneType.ONLINE_MULTIPLAYER)
        onClose()
    }

    /**
     * Puts Continue into its loading state and starts from the network step, using the cached
     * networkEnabled when it is already true.
     */
    private fun onContinueClick() {
        setContinueLoading()
        if( networkEnabled ) {
            onNetworkResult( true )
        } else {
            ServiceManager
                .requireInstance()
                .serviceApi.checkNetwork{ isNetworkAvailable ->
                    if( AppLog.isEnabled ) {
                        platform.log(
                            "app",
                            "OnlineAuth onContinueBtnClick isNetworkAvailable = $isNetworkAvailable, currThread=${Thread.currentThread()}"
                        )
                    }
                    platform.runOnMainThread {
                        if( dialog.stage == null ) return@runOnMainThread
                        // The answer is cached first, so a later Continue press skips the query
                        // while networkObserver has not seen a change.
                        networkEnabled = isNetworkAvailable
                        onNetworkResult( isNetworkAvailable )
                    }
                }
        }
    }

    /**
     * Online: marks the network step, and if every step in stepResults is already true, opens the
     * online scene at once; otherwise it syncs purchases and moves on to the Google Play check.
     * Offline: the row turns red, Continue is re-enabled, and the error is shown in the note and
     * as a toast.
     */
    private fun onNetworkResult(isOnline: Boolean) {
        if( isOnline ) {
            stepResults[AuthStep.Network] = true
            updateStepState(AuthStep.Network, true)
            // Replaces any earlier no-network error in the note with the correct-time hint.
            syncTimeByInternet()
            if( isAllAccessStepsPassed() ) {
                startOnlineMultiplayer()
            } else {
                ServiceManager.requireInstance().netLimitsManager.syncPurchases()
                checkGoogleServices()
            }
        } else {
            updateStepState(AuthStep.Network, false)
            resetContinueButton()
            showNoNetworkNote()
            showNoNetworkToast()
        }
    }

    /**
     * Makes Continue pressable again with its normal white label; every path that stops the flow
     * early calls this.
     */
    private fun resetContinueButton() {
        continueButton.label.setText( getString("continue") )
        continueButton.label.color = Color.WHITE
        continueButton.touchable = Touchable.enabled
    }
    
    /**
     * Touch is disabled so that repeated taps cannot start a second check while one is running.
     */
    private fun setContinueLoading() {
        continueButton.label.setText( getString("loading") )
        continueButton.label.color = Color.valueOf( ResourcesManager.settings.loadingColor )
        continueButton.touchable = Touchable.disabled
    }

    /**
     * Colours the step label with the success or error colour, and shows the icon checked on
     * success or unchecked (the cross) on failure.
     */
    private fun updateStepState(step: AuthStep, isSucceed: Boolean) {
        val color: Color =
            if( isSucceed ) Color.valueOf( ResourcesManager.settings.successColor ) else Color.valueOf( ResourcesManager.settings.errorColor )
        //safely non-null
        if( isStepMissing( stepLabels, step) || isStepMissing( stepButtons, step) ) {
            return
        }
        stepLabels[step]?.run {
            this.color = color
        }
        stepButtons[step]?.run {
            this.isChecked = isSucceed
            this.isVisible = true
        }
    }

    /**
     * Returns true for a null step, a null or empty map, or a step with no entry, which is the
     * case after dispose has cleared the maps.
     */
    private fun isStepMissing(map: Map<AuthStep, *>?, step: AuthStep?): Boolean =
        step == null || map.isNullOrEmpty() || map[step] == null

    /**
     * Only resets the note to the correct-time hint in the required colour; the code shown sets
     * nothing else.
     */
    private fun syncTimeByInternet() {
        val text = if( isCurrentRtl() ) {
            splitLines( getString("set_correct_time"), 26, false )
        } else {
            getString("set_correct_time")
        }
        noteLabel.setText( text )
        noteLabel.color = Color.valueOf( ResourcesManager.settings.requiredColor )
    }


    /**
     * Shows the no-network error in the note, using the error colour.
     */
    private fun showNoNetworkNote(){
        val text = if( isCurrentRtl() ) {
            splitLines( getString("error_no_network"), 26, false )
        } else {
            getString("error_no_network")
        }
        noteLabel.setText(text)
        noteLabel.color = Color.valueOf( ResourcesManager.settings.errorColor )
    }

    /**
     * Same error as a toast, split at a line length of 30 for right-to-left languages.
     */
    private fun showNoNetworkToast(){
        val text = if( isCurrentRtl() ) {
            splitLines( getString("error_no_network"), 30, false )
        } else {
            getString("error_no_network")
        }
        DialogController.showError( text, false )
    }

    private fun showOldVersionError() {
        val text = if( isCurrentRtl() ) {
            // The right-to-left line length is 24 for Hebrew and 28 for other RTL languages.
            val maxLineLength = if( Lang.instance.code == Language.HE ) 24 else 28
            splitLines( getString("error_online_access_old_app_v"), maxLineLength, false )
        } else {
            getString("error_online_access_old_app_v")
        }
        // Asks whether to update; the answer goes to onOldVersionDialogResult.
        DialogController.showQuestion( false, text, ::onOldVersionDialogResult )
    }

    /**
     * Only yes opens the game's store page, to update it; the question dialog is dismissed either way.
     */
    private fun onOldVersionDialogResult(isYesClicked: Boolean) {
        if( isYesClicked ) {
            ServiceManager
                .requireInstance()
                .serviceApi.openStorePage()
        }
        // This local is the shared question dialog from DialogController, not this class's own
        // dialog field.
        val dialog = DialogController.dialogQuestion
        dialog.cancel()
        dialog.hide()
        // remove() detaches it at once, without waiting for the action that hide() starts.
        dialog.remove()
    }

    /**
     * Raises waitTaskCount, then after 16 seconds posts the action to the main thread. Only the
     * newest task stays in scheduledTask.
     */
    private fun scheduleWaitTask(action: () -> Unit) {
        waitTaskCount++
        scheduledTask = scheduler.schedule({
            platform.runOnMainThread {
                action()
            }
        }, 16, TimeUnit.SECONDS)
    }

    /**
     * cancel(false) does not interrupt a task that has already started; a task that has already
     * run is left as it is.
     */
    private fun cancelScheduledTask() {
        scheduledTask?.run {
            if( !isCancelled ) {
                cancel(false)
            }
        }
    }

    /**
     * Loads stored step states from the service layer when the dialog opens and copies each one
     * into stepResults and its row. Keys that are not returned keep their earlier value.
     */
    private fun checkRequiredSteps() {
        setContinueLoading()
        ServiceManager
            .requireInstance()
            .serviceApi.fetchStepStates{ map ->
                platform.runOnMainThread {
                    for ((key, value) in map) {
                        if (AppLog.isEnabled) {
                            platform.log("app", "OnlineAuth checkRequiredStepsToAccess result: $key = $value")
                        }
                        stepResults[key] = value
                        updateStepState(key, value)
                    }
                    // Offline stops here with Continue re-enabled. Otherwise the multiplayer
                    // connection starts and Continue stays in its loading state.
                    if( stepResults[AuthStep.Network] == false ) {
                        showNoNetworkNote()
                        resetContinueButton()
                    } else {
                        ServiceManager.requireInstance().initMultiPlayer()
                        ServiceManager.requireInstance().multiPlayerApi.connect()
                    }
                }
            }

    }

    /**
     * Tears down everything buildDialog created. After it runs, updateStepState is a no-op and
     * dialog.stage is null for late callbacks that check it.
     */
    fun dispose() {
        if( AppLog.isEnabled ) platform.log("app", "")

        cancelScheduledTask()
        // shutdownNow drops a wait task that has not run yet.
        scheduler.shutdownNow()
        ResourcesManager.disposeOnlineAuth()
        with( dialog ) {
            clear()
            remove()
        }
        stepLabels.clear()
        stepButtons.clear()
        ServiceManager.requireInstance().currentScene = null
    }

    /**
     * Unregisters the network observer, clears the overlay state and invokes the caller's callback
     * before hiding and disposing the dialog.
     */
    override fun onClose() {
        if( AppLog.isEnabled ) platform.log("app", "OnlineAuth onClose")

        ServiceManager.requireInstance().serviceApi
            .unregisterNetworkObserver( connectionObserverInfo )

        val sceneManager = SceneManager.instance
        sceneManager.overlayType = OverlayType.NONE
        sceneManager.currentDialog = null
        callbackOnClose.onResult( Unit )

        dialog.hide()
        dispose()
    }

    /**
     * Reacts only when the reported state differs from networkEnabled. Going online only updates
     * the row and the note; the flow goes on at the next Continue press. Going offline marks the
     * step as failed and re-enables Continue.
     */
    private val networkObserver: (Boolean) -> Unit = { state ->
        if( AppLog.isEnabled ) {
            platform.log("app", "AuthDialog, callbackNetworkState. lastStateIsNetworkEnabled=$networkEnabled")
        }
        //invoke hook only if state is changed
        if( state != networkEnabled ) {
            if( state ) {
                //turned online
                stepResults[AuthStep.Network] = true
                updateStepState(AuthStep.Network, true)
                syncTimeByInternet()
            } else {
                //turned offline
                stepResults[AuthStep.Network] = false
                updateStepState(AuthStep.Network, false)

                resetContinueButton()
                showNoNetworkNote()
            }
        }
        networkEnabled = state
    }

    /**
     * The same instance is used to register in show and to unregister in onClose, and it hands
     * every notice to the main thread before networkObserver runs.
     */
    private val connectionObserverInfo =
        NetConnectionObserverInfo<Any>(OverlayType.ONLINE_AUTH) {
            platform.runOnMainThread { networkObserver.invoke(it) }
        }

    
    /**
     * A build passes when it is at least the latest one. For example, current 120 against latest
     * 118 gives true, and current 117 gives false. Continue is then re-enabled for the next press.
     */
    fun onLatestVersionResult(latestBuildNumber: Int) {
        val currentBuildNumber = GameSettings.buildNumber
        val isCurrVersionRelevant = currentBuildNumber >= latestBuildNumber
        stepResults[AuthStep.LatestAppVersion] = isCurrVersionRelevant
        updateStepState(AuthStep.LatestAppVersion, isCurrVersionRelevant)
        if( AppLog.isEnabled ) {
            platform.log(
                "app",
                "OnlineAuth onLatestAppVersionCodeResult result: isCurrVersionRelevant = $isCurrVersionRelevant"
            )
        }
        resetContinueButton()
    }

    /**
     * The callback is stored and the widgets are built before checkRequiredSteps, because that
     * call uses continueButton and the step maps. The network observer is registered last, once
     * the rows it updates exist.
     */
    fun show(stage: Stage, callbackOnClose: CallbackResult<Unit>) {
        if( AppLog.isEnabled ) platform.log("app", "")

        this.callbackOnClose = callbackOnClose
        
        buildDialog()
        
        val sceneManager = SceneManager.instance
        sceneManager.overlayType = OverlayType.ONLINE_AUTH
        sceneManager.currentDialog = this

        checkRequiredSteps()
        
        dialog.show(stage)

        ServiceManager.requireInstance().serviceApi
            .registerNetworkObserver( connectionObserverInfo )
    }

}
