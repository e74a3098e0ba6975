/*
 * Shows a scene2d dialog that offers to unlock a feature either by watching a rewarded video or by
 * buying through a shop, and reports the outcome through UnlockedStatusListener. build creates
 * every widget once. show stores the unlock type and listener, then runs a consent check and, when
 * required, a parental gate before refreshAndShow fills in the texts and puts the dialog on the
 * stage. Every way out of the dialog goes through resetAndHide before the listener is called: the
 * close icon and back key, a completed video, and a shop purchase. While the dialog is open,
 * SceneManager holds this object as its current dialog with the UNLOCK overlay type.
 */
package app.unlock

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import app.ads.ConsentChecks
import app.ads.DialogController
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.SceneManager.OverlayType
import app.ads.ServiceManager
import app.ads.SoundManager
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.constants.AdType
import app.constants.AnalyticsEvent
import app.debug.AppLog
import app.ui.ColorTextures
import app.game.GameSettings
import app.game.Lang
import com.badlogic.gdx.graphics.g2d.TextureRegion
import app.platform.Logger
import app.services.GoogleServicesResult
import billing.ItemType
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align

/**
 * build must run before show or any other member, because every widget and texture field is
 * lateinit and is first assigned there; show must run before a reward or click is handled, because
 * it sets unlockType and the listener.
 */
class UnlockDialog
    : BaseSubScene(OverlayType.UNLOCK) {

    // Receives true with null products after a completed video, and true with the purchased set
    // after a shop purchase. It receives false with null on cancel, refused consent or a refused
    // parental gate.
    interface UnlockedStatusListener {
        fun onUnlockResult(unlocked: Boolean, productIds: Set<ItemType>?)
    }

    // Chooses the message, the buy-button text and the analytics event; only XO_SET and NO_ADS
    // also change GameSettings when a video completes.
    enum class UnlockType {
        BOARD,
        XO_SET,
        NO_ADS,
        HINT,
        UNDO
    }


    // Created once in build and then hidden and shown again, so the same instance and its child
    // widgets serve every show call.
    lateinit var dialog: Dialog

    // Labels
    lateinit var txtStyle: LabelStyle
    lateinit var txtMain: Label

    // Buttons
    lateinit var txtBtnWatchVideo: TextButton
    // Starts with the remove_ads text; refreshAndShow replaces the text on every show according to
    // unlockType.
    lateinit var txtBtnBuy: TextButton
    lateinit var icPlay: Image
    lateinit var icPay: Image
    lateinit var icClose: Image

    // Listeners
    lateinit var onUnlockedStatusResult: UnlockedStatusListener

    // Properties
    lateinit var unlockType: UnlockType

    // Textures
    lateinit var txtrRegIcPay: TextureRegion
    lateinit var txtrRegIcPlay: TextureRegion
    lateinit var txtrRegIcClose: TextureRegion

    // Applies the reward for the current unlockType, hides the dialog, then reports true with no
    // products. Accessing unlockType before show has set it throws, as it does for any unset
    // lateinit property.
    fun onRewardedAdCompleted() {
        if (AppLog.enabled) {
            Logger.app.logDebugTagged(
                "app",
                "UnlockDialog: onRewardedAdCompleted $unlockType"
            )
        }
        // BOARD, UNDO and HINT only log an event here; the listener's handling of the true result
        // has to grant those.
        when (unlockType) {
            UnlockType.BOARD -> ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCKED_BOARD)
            UnlockType.XO_SET -> {
                GameSettings.getInstance().unlockCheckerSet()
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCKED_SET)
            }
            UnlockType.NO_ADS -> {
                // Saves the current wall-clock time in milliseconds as the moment ads were
                // disabled; the length of the ad-free period is decided wherever that value is
                // read.
                GameSettings.getInstance().setAdsDisabledTimeMillis(System.currentTimeMillis())
                if (AppLog.enabled) {
                    Logger.app.logDebugTagged(
                        "app",
                        "UnlockDialog onRewardedAdCompleted savedMillisec = ${GameSettings.getInstance().getAdsDisabledTimeMillis()}"
                    )
                }
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCKED_NO_ADS)
            }
            UnlockType.UNDO -> ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCKED_UNDO)
            UnlockType.HINT -> ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCKED_HINT)
        }
        // Hiding comes before the callback, so the listener already sees SceneManager with no
        // overlay and no current dialog.
        resetAndHide()
        onUnlockedStatusResult.onUnlockResult(true, null)
    }

    // Leaves the dialog open and swaps the message for an error line in the error colour, logging
    // the same UNLOCK_INTERRUPTED event as showInterrupted.
    fun showOnlineGameError() {
        // In right-to-left languages the main label does not wrap, so Lang.splitLines breaks the
        // text at a limit of 24. Left-to-right text depends on the label's own wrapping.
        val text = if (Lang.isCurrentRtl()) {
            Lang.splitLines(
                Lang.combine(
                    Lang.getString("error_during_online_game"),
                    " ",
                    Lang.getString("please_try_again")
                ),
                24,
                false
            )
        } else {
            Lang.combine(
                Lang.getString("error_during_online_game"),
                " ",
                Lang.getString("please_try_again")
            )
        }
        txtMain.setText(text)
        txtMain.color = Color.valueOf(ResourcesManager.settings.getErrorColor())
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCK_INTERRUPTED)
    }

    private fun onShopClicked() {
        ServiceManager.getInstance().serviceApi.checkPlayServices(true) { res: GoogleServicesResult ->
            if (AppLog.enabled) {
                Logger.app.logDebugTagged(
                    "app",
                    "onShopClicked onSignInSucceeded isGoogleServicesConnected = $res"
                )
            }
            // Only SUCCEED goes on to the shop; any other result is ignored and the dialog stays
            // as it was.
            when (res) {
                GoogleServicesResult.SUCCEED -> {
                    ServiceManager.getInstance().serviceApi.restorePurchases()
                    // Purchases are restored first, and opening the shop is posted through
                    // Logger.app.postRunnable rather than done inside the services callback.
                    Logger.app.postRunnable { this.openShop() }
                }
                else -> Unit
            }
        }
    }

    // Each click builds a new ShopDialog, and the result callback disposes it however the shop
    // ends.
    private fun openShop() {
        val shopDialog = ShopDialog()
        shopDialog.buildDialog()
        shopDialog.open(object : ShopDialog.UnlockedStatusListener {
            override fun onResult(purchased: Boolean, products: Set<ItemType>?) {
                // A purchase reported with a null product set is treated like no purchase.
                if (purchased && products != null) {
                    finishWithSet(products)
                } else {
                    // The overlay type is set back to UNLOCK after the shop closes, because the
                    // shop replaced it while open; after a purchase finishWithSet has cleared it.
                    SceneManager.getInstance().overlayType = OverlayType.UNLOCK
                }
                shopDialog.dispose()
            }
        })
    }

    // Reached from both the close icon and the back key: the dialog hides and the listener gets
    // false with no products.
    private fun onCancelled() {
        resetAndHide()
        onUnlockedStatusResult.onUnlockResult(false, null)
    }

    private fun finishWithSet(set: Set<ItemType>) {
        resetAndHide()
        onUnlockedStatusResult.onUnlockResult(true, set)
    }

    // The SceneManager state is cleared before hiding, and refreshAndShow sets it again, so the
    // two must stay paired.
    private fun resetAndHide() {
        SceneManager.getInstance().overlayType = OverlayType.NONE
        SceneManager.getInstance().currentDialog = null
        dialog.hide()
    }

    // The same widgets serve every unlock type, so the texts are rebuilt from unlockType on each
    // show. The dialog is then registered with SceneManager and shown on its stage.
    private fun refreshAndShow() {
        txtMain.setText(getUnlockMessage(unlockType))
        // The wrap setting is applied again here as well as in addMainLabel, so it follows the
        // language that is current at show time.
        txtMain.setWrap(!Lang.isCurrentRtl())
        txtMain.invalidate()
        var text = when (unlockType) {
            UnlockType.BOARD -> Lang.getString("unlock_board")
            UnlockType.XO_SET -> Lang.getString("pregame_unlock_xo_set")
            UnlockType.NO_ADS -> Lang.getString("remove_ads")
            UnlockType.UNDO -> Lang.combine(Lang.getString("pregame_to_unlock"), " ", Lang.getString("undo"))
            UnlockType.HINT -> Lang.combine(Lang.getString("pregame_to_unlock"), " ", Lang.getString("hint"))
        }
        // Left-to-right button text wraps by itself. Right-to-left text has wrapping turned off,
        // and Lang.wrapText breaks it at 20 when Lang.isLongText reports it longer than that.
        if (!Lang.isCurrentRtl()) {
            txtBtnBuy.label.setWrap(true)
        } else {
            txtBtnBuy.label.setWrap(false)
            if (Lang.isLongText(text, 20)) {
                text = Lang.wrapText(text, 20)
            }
        }
        txtBtnBuy.label.setText(text)
        // The button is laid out before the dialog so that the new text's size is known when the
        // dialog arranges its tables.
        txtBtnBuy.layout()
        SceneManager.getInstance().overlayType = OverlayType.UNLOCK
        SceneManager.getInstance().currentDialog = this
        dialog.layout()
        dialog.show(SceneManager.getInstance().stage)
    }

    // Consent comes first. If it is granted, the dialog is shown at once unless the parental gate
    // has not been shown yet and the config asks for strong moderation, in which case the gate's
    // answer decides. If consent is refused, a no-network toast is posted and false is reported.
    private fun checkParentalGate() {
        ServiceManager.getInstance().serviceApi
            .requestConsent(object : (Boolean) -> Unit {
                override fun invoke(res: Boolean) {
                    if (res) {
                        // Both conditions must hold for the gate to appear; if either one is
                        // false, the gate is skipped and the dialog opens directly.
                        if (!GameSettings.isParentalGateShown() &&
                            ServiceManager.getInstance().generalConfigManager.generalConfig.isParentalControlStrongModeration
                        ) {
                            ServiceManager.getInstance().serviceApi.showParentalGate {
                                onParentalGateAnswer(it)
                            }
                        } else {
                            Logger.app.postRunnable { refreshAfterGate() }
                        }
                    } else {
                        Logger.app.postRunnable { showNoNetworkError() }
                        // The false result is reported straight away, without waiting for the
                        // posted toast.
                        onUnlockedStatusResult.onUnlockResult(false, null)
                    }
                }

                private fun onParentalGateAnswer(res: Boolean) {
                    // The gate's answer is posted again through Logger.app.postRunnable, so the
                    // dialog is shown or refused in that posted run rather than inside the gate
                    // callback.
                    Logger.app.postRunnable { handleParentalGate(res) }
                }

                private fun handleParentalGate(res: Boolean) {
                    if (AppLog.enabled) {
                        Logger.app.logDebugTagged(
                            "app",
                            "UnlockDialog parentalGate res: $res"
                        )
                    }
                    if (res) {
                        refreshAfterGate()
                    } else {
                        // A refused gate reports false without the dialog ever being shown, so
                        // nothing needs to be hidden.
                        onUnlockedStatusResult.onUnlockResult(false, null)
                    }
                }

                private fun refreshAfterGate() {
                    refreshAndShow()
                }

                private fun showNoNetworkError() {
                    val msg = if (Lang.isCurrentRtl()) {
                        // Arabic and Persian split the text with Lang.splitLines at 28; other
                        // right-to-left languages use Lang.getFittedText with the key and the same
                        // limit of 28.
                        when (Lang.code) {
                            Lang.Language.AR -> Lang.splitLines(Lang.getString("error_no_network"), 28, false)
                            Lang.Language.FA -> Lang.splitLines(Lang.getString("error_no_network"), 28, false)
                            else -> Lang.getFittedText("error_no_network", 28)
                        }
                    } else {
                        Lang.getString("error_no_network")
                    }
                    DialogController.showToast(msg, 3.0f)
                }
            })
    }

    // Init buttons
    private fun addCloseButton() {
        val closeIcon = Image(txtrRegIcClose).apply {
            // A square of BoardLayout.fifteenthSize per side; the centred origin makes the press
            // animation shrink toward the middle.
            setSize(BoardLayout.fifteenthSize.toFloat(), BoardLayout.fifteenthSize.toFloat())
            // The centred origin makes the press scale animation shrink toward the middle of the
            // image.
            setOrigin(Align.center)
        }.also {
            // The image is passed both as the animated target and as the icon, and sound is turned
            // off.
            it.addListener(
                CloseClickListener(
                    true,
                    it,
                    false,
                    it,
                    this
                )
            )
        }
        icClose = closeIcon
    }

    private fun addPayIcon() {
        icPay = Image(txtrRegIcPay).apply {
            // Pay icon is eighthGap wide and eighthSize high.
            setSize(BoardLayout.eighthGap.toFloat(), BoardLayout.eighthSize.toFloat())
            setOrigin(Align.center)
        }
    }

    private fun addPlayIcon() {
        icPlay = Image(txtrRegIcPlay).apply {
            setSize(BoardLayout.quarterGap.toFloat(), BoardLayout.quarterInset.toFloat())
            setOrigin(Align.center)
        }
    }

    private fun addRemoveAdsButton() {
        val settings = ResourcesManager.settings
        // The background drawable uses the dialog width, which build has already set to fullSize
        // before calling this, so it matches the button's own fullSize width.
        val width = dialog.width.toInt()
        val height = BoardLayout.quarterOffset
        val buttonColor = Color.valueOf(settings.getButtonColor())
        val drawable = ColorTextures.buttonBackgDrawable(width, height, buttonColor)
        val buttonStyle = TextButtonStyle().apply {
            up = drawable
            font = settings.getMainFont()
        }
        txtBtnBuy = TextButton(Lang.getString("remove_ads"), buttonStyle).apply {
            setWidth(BoardLayout.fullSize.toFloat())
            setHeight(height.toFloat())
            // scene2d groups apply scale only when transform is on, so the press scale actions of
            // the click listener need this.
            setTransform(true)
            setOrigin(Align.center)
            label.setFontScale(FontScaleRatios.buttonFontScale)
            label.color = Color.valueOf(settings.getBuyTextColor())
            addListener(
                ShopClickListener(
                    true,
                    this,
                    false,
                    this@UnlockDialog
                )
            )
        }

        addPayIcon()

        if (Lang.isCurrentRtl()) {
            // In right-to-left layouts the icon sits at the right edge with a 20-pixel margin,
            // measured with the icon's height. For example, a 600-wide button with a 50-high icon
            // gives x = 530.
            icPay.x = txtBtnBuy.width - icPay.height - 20
        } else {
            icPay.x = 20f
        }
        // Centred vertically: a 100-high button and a 50-high icon give y = 25.
        icPay.y = (txtBtnBuy.height - icPay.height) / 2

        // The icon is a child of the button, so it moves and scales with it.
        txtBtnBuy.addActor(icPay)
    }

    // Built the same way as the buy button, but with height quarterScale, the watch text colour,
    // and a listener that starts the rewarded video.
    private fun addWatchVideoButton() {
        val settings = ResourcesManager.settings
        val width = dialog.width.toInt()
        val height = BoardLayout.quarterScale
        val buttonColor = Color.valueOf(settings.getButtonColor())
        val drawable = ColorTextures.buttonBackgDrawable(width, height, buttonColor)
        val buttonStyle = TextButtonStyle().apply {
            up = drawable
            font = settings.getMainFont()
        }
        txtBtnWatchVideo = TextButton(Lang.getString("ad_rew_video_watch"), buttonStyle).apply {
            setWidth(BoardLayout.fullSize.toFloat())
            setHeight(height.toFloat())
            setTransform(true)
            setOrigin(Align.center)
            label.setFontScale(FontScaleRatios.buttonFontScale)
            label.color = Color.valueOf(settings.getWatchTextColor())
            addListener(
                WatchVideoClickListener(
                    true,
                    this,
                    false,
                    this@UnlockDialog
                )
            )
        }

        addPlayIcon()

        if (Lang.isCurrentRtl()) {
            icPlay.x = txtBtnWatchVideo.width - icPlay.height - 20
        } else {
            icPlay.x = 20f
        }
        icPlay.y = (txtBtnWatchVideo.height - icPlay.height) / 2

        txtBtnWatchVideo.addActor(icPlay)
    }

    private fun addMainLabel() {
        // Starts empty; refreshAndShow, showInterrupted and showOnlineGameError set its text.
        txtMain = Label("", txtStyle).apply {
            setFontScale(FontScaleRatios.wideRatio)
            color = Color.valueOf(ResourcesManager.settings.getTextColor())
            setWrap(!Lang.isCurrentRtl())
            // Right or left alignment, matching the text direction.
            setAlignment(if (Lang.isCurrentRtl()) Align.right else Align.left)
            setOrigin(Align.center)
        }
    }

    // Each type joins its lead text and by_watch_video with single spaces. The right-to-left
    // branches then split the result with Lang.splitLines at 24, because the label does not wrap
    // there.
    private fun getUnlockMessage(unlockType: UnlockType): String {
        return when (unlockType) {
            UnlockType.BOARD -> if (Lang.isCurrentRtl()) {
                Lang.splitLines(
                    Lang.combine(
                        Lang.getString("unlock_board"),
                        " ",
                        Lang.getString("by_watch_video")
                    ),
                    24,
                    false
                )
            } else {
                Lang.combine(Lang.getString("unlock_board"), " ", Lang.getString("by_watch_video"))
            }
            UnlockType.XO_SET -> if (Lang.isCurrentRtl()) {
                Lang.splitLines(
                    Lang.combine(
                        Lang.getString("pregame_unlock_xo_set"),
                        " ",
                        Lang.getString("by_watch_video")
                    ), 24, false
                )
            } else {
                Lang.combine(
                    Lang.getString("pregame_unlock_xo_set"),
                    " ",
                    Lang.getString("by_watch_video")
                )
            }
            UnlockType.NO_ADS -> if (Lang.isCurrentRtl()) {
                Lang.splitLines(
                    Lang.combine(
                        Lang.getString("ad_disable_temporary"),
                        " ",
                        Lang.getString("by_watch_video")
                    ),
                    24,
                    false
                )
            } else {
                Lang.combine(
                    Lang.getString("ad_disable_temporary"),
                    " ",
                    Lang.getString("by_watch_video")
                )
            }
            UnlockType.UNDO -> if (Lang.isCurrentRtl()) {
                Lang.splitLines(
                    Lang.combine(
                        Lang.getString("pregame_to_unlock"),
                        " ",
                        Lang.getString("undo"),
                        " ",
                        Lang.getString("by_watch_video")
                    ),
                    24,
                    false
                )
            } else {
                Lang.combine(
                    Lang.getString("pregame_to_unlock"), " ", Lang.getString("undo"), " ",
                    Lang.getString("by_watch_video")
                )
            }
            UnlockType.HINT -> if (Lang.isCurrentRtl()) {
                Lang.splitLines(
                    Lang.combine(
                        Lang.getString("pregame_to_unlock"),
                        " ",
                        Lang.getString("hint"),
                        " ",
                        Lang.getString("by_watch_video")
                    ),
                    24,
                    false
                )
            } else {
                Lang.combine(
                    Lang.getString("pregame_to_unlock"),
                    " ",
                    Lang.getString("hint"),
                    " ",
                    Lang.getString("by_watch_video")
                )
            }
        }
    }

    // Runs on touchDown, so it cancels on press rather than on release. Returning false means the
    // listener does not receive the rest of that touch.
    private class CloseClickListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val icon: Image,
        private val dialog: UnlockDialog
    ) : ClickListener() {

        override fun touchDown(
            event: InputEvent?, x: Float, y: Float,
            pointer: Int, button: Int
        ): Boolean {
            if (animate) {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
            }

            if (playSound) {
                SoundManager.playTapSound()
            }
            if (AppLog.enabled) {
                Logger.app.logDebugTagged(
                    "app",
                    "DialogUnlock close clicked"
                )
            }
            // target and icon are the same image in addCloseButton, so this sequence is added to
            // it a second time.
            icon.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                )
            )
            dialog.onCancelled()
            return false
        }
    }

    // Returns true, so it keeps receiving the rest of the touch. Every press asks for a rewarded
    // ad, with a callback object that holds this dialog.
    private class WatchVideoClickListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val dialog: UnlockDialog
    ) : InputListener() {

        override fun touchDown(
            event: InputEvent?, x: Float, y: Float,
            pointer: Int, button: Int
        ): Boolean {
            if (animate) {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
            }
            if (playSound) {
                SoundManager.playTapSound()
            }
            // Result of the rewarded video, handed to the dialog on the render thread
            ServiceManager.getInstance().serviceApi.showRewardedAd(UnlockResultCallback<Unit>(dialog))
            return true
        }
    }

    // A press animates the buy button and starts the Play services check in onShopClicked.
    private class ShopClickListener(
        private val animate: Boolean,
        private val target: Actor,
        private val playSound: Boolean,
        private val dialog: UnlockDialog
    ) : InputListener() {

        override fun touchDown(
            event: InputEvent?, x: Float, y: Float,
            pointer: Int, button: Int
        ): Boolean {
            if (animate) {
                target.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f), Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
            }
            if (playSound) {
                SoundManager.playTapSound()
            }
            dialog.onShopClicked()
            return true
        }
    }

    // The back key on the dialog cancels it
    private class BackKeyListener(
        private val playSound: Boolean,
        private val consumeBack: Boolean,
        private val dialog: UnlockDialog
    ) : EventListener {

        /**
         * Only a keyDown of BACK or ESCAPE is acted on. it.cancel() stops the event's further
         * propagation, and the return value is consumeBack, which build passes as false.
         */
        override fun handle(event: Event?): Boolean {
            (event as? InputEvent)?.let {
                if (it.type === InputEvent.Type.keyDown &&
                    (it.keyCode == Input.Keys.BACK || it.keyCode == Input.Keys.ESCAPE)) {
                    if (playSound) {
                        SoundManager.playButtonClick()
                    }
                    it.cancel()
                    if (AppLog.enabled) {
                        Logger.app.logDebugTagged(
                            "app",
                            "DialogUnlock back clicked"
                        )
                    }
                    SoundManager.getInstance().playClickSound()
                    dialog.onCancelled()
                    return consumeBack
                }
            }
            return false
        }
    }

    // The textures are stored before the add calls because those create images from them. The
    // dialog is created before the buttons because they read its width.
    fun build(
        txtrRegIcPay: TextureRegion,
        txtrRegIcPlay: TextureRegion,
        txtrRegIcClose: TextureRegion
    ) {
        txtStyle = LabelStyle().apply {
            font = ResourcesManager.settings.getMainFont()
        }

        val skin = ResourcesManager.getInstance().createDefaultSkin()
        // The dialog content is centred.
        dialog = Dialog("", skin).apply {
            width = BoardLayout.fullSize.toFloat()
            height = BoardLayout.halfSize.toFloat()
            align(Align.center)
            contentTable.center()
        }

        this.txtrRegIcPay = txtrRegIcPay
        this.txtrRegIcPlay = txtrRegIcPlay
        this.txtrRegIcClose = txtrRegIcClose

        addCloseButton()
        addMainLabel()
        addWatchVideoButton()
        addRemoveAdsButton()

        if (Lang.isCurrentRtl()) {
            // The close icon goes on the right in right-to-left languages and on the left
            // otherwise, alone on its title row.
            dialog.titleTable.add(icClose).right().row()
        } else {
            dialog.titleTable.add(icClose).left().row()
        }
        dialog.contentTable.add(txtMain)
            .width(BoardLayout.fullSize.toFloat())
            .align(if (Lang.isCurrentRtl()) Align.right else Align.left)
            .padTop(40f)
            .padBottom(30f)
            .padLeft(10f)
            .padRight(10f)
        dialog.buttonTable.add(txtBtnWatchVideo)
            .width(BoardLayout.fullSize.toFloat())
            .fillX()
            .height(BoardLayout.quarterScale.toFloat())
            .bottom()
        dialog.buttonTable.row()

        // The buy button is placed in the table only when ConsentChecks.isNotIran is true. It is
        // still built either way, and refreshAndShow still updates its text.
        if (ConsentChecks.isNotIran) {
            dialog.buttonTable.add(txtBtnBuy)
                .padTop(14f)
                .width(BoardLayout.fullSize.toFloat())
                .fillX()
                .height(BoardLayout.quarterOffset.toFloat())
                .bottom()
        }

        // Sound is on and consumeBack is false, so the back event is cancelled but handle returns
        // false.
        dialog.addListener(
            BackKeyListener(
                true,
                false,
                this
            )
        )

        dialog.layout()
    }

    // Keeps the dialog open with the error-coloured interruption message. In right-to-left
    // languages the split limit is 22 for Hebrew and 24 otherwise, and the parts are joined with "
    // ." instead of ". ".
    fun showInterrupted() {
        txtMain.setText(
            if (Lang.isCurrentRtl()) {
                Lang.splitLines(
                    Lang.combine(
                        Lang.getString("interrupted"),
                        " .",
                        Lang.getString("watch_full_video")
                    ),
                    if (Lang.code == Lang.Language.HE) 22 else 24,
                    false
                )
            } else {
                Lang.combine(
                    Lang.getString("interrupted"),
                    ". ",
                    Lang.getString("watch_full_video")
                )
            }
        )
        txtMain.color = Color.valueOf(ResourcesManager.settings.getErrorColor())
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCK_INTERRUPTED)
    }

    // Entry point for each unlock request. The type and listener are stored first because the
    // consent, gate and reward paths read them. showAd is then called with AdType.REWARDED, and
    // checkParentalGate decides whether the dialog opens.
    fun show(
        unlockType: UnlockType,
        onUnlockedStatusResult: UnlockedStatusListener
    ) {
        this.unlockType = unlockType
        this.onUnlockedStatusResult = onUnlockedStatusResult
        ServiceManager.getInstance().serviceApi.showAd(AdType.REWARDED)
        checkParentalGate()
    }
}
