/*
 * Shows a full-screen contacts overlay built from scene2d widgets: a close icon at the top, a
 * wrapped message in the middle, and tappable icon and label pairs at the bottom that hand off to
 * the platform service for Telegram or e-mail. show() stores the close callback, builds the
 * layout, records this overlay as the current one in SceneManager and puts the dialog on the given
 * stage. The close icon or the back key runs dismiss(), which clears that SceneManager state,
 * fires the callback and then tears the dialog down through close(). The contacts art is loaded on
 * each build and disposed on each close.
 */
package app.unlock

import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.ServiceManager
import app.ads.SoundManager
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.game.Lang
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align

/**
 * Contacts overlay with a close icon and links to Telegram and e-mail.
 */
class ContactsDialog : BaseSubScene(SceneManager.OverlayType.CONTACTS) {
    /**
     * Created by buildLayout(), so calling close() or dismiss() before show() throws because the
     * property is not yet initialized.
     */
    private lateinit var dialog: Dialog

    /**
     * Shared white main-font style for every label here; it is assigned at the top of
     * buildLayout() because the label factories read it.
     */
    private lateinit var txtStyleMain: Label.LabelStyle

    /**
     * Set by show() and invoked by dismiss(), so a dismiss before any show() would throw.
     */
    private lateinit var callbackOnClose: CallbackResult<Unit>

    // ========== Layout ==========
    private fun buildLayout() {
        // The contacts atlas must be loaded before the icon factories read the contacts textures;
        // close() disposes it again.
        ResourcesManager.instance.loadContactsAtlas()
        val skin = ResourcesManager.instance.createBlackSkin()
        val textStyle = Label.LabelStyle()
        textStyle.font = ResourcesManager.settings.mainFont
        textStyle.fontColor = Color.WHITE
        this.txtStyleMain = textStyle

        // Empty title text; the title label is removed below, so the title table holds only the
        // close icon.
        dialog = Dialog("", skin, "default")
        dialog.setWidth(BoardLayout.referenceWidth)
        dialog.setHeight(BoardLayout.referenceHeight)
        dialog.align(Align.center)
        dialog.setFillParent(true)
        dialog.titleLabel.remove()
        dialog.titleTable.top()
        dialog.contentTable.center()
        dialog.buttonTable.bottom()

        // The close icon sits at the top right, pushed down by contentTop plus overlayScale; its
        // cell is sixteenthSize square, matching the size set in createCloseIcon().
        dialog.titleTable
            .add<Image?>(createCloseIcon())
            .align(Align.right)
            .padRight(BoardLayout.overlayScale)
            .padTop(BoardLayout.contentTop + BoardLayout.overlayScale)
            .width(BoardLayout.sixteenthSize.toFloat())
            .height(BoardLayout.sixteenthSize.toFloat())
            .row()
        // The cell width gives the wrapping label its wrap width: referenceWidth less tinyScale on
        // each side, e.g. 480 - 2 * 10 = 460.
        dialog.contentTable
            .add<Label?>(createMainLabel())
            .width(BoardLayout.referenceWidth - (BoardLayout.tinyScale * 2))
            .padTop(20f)
            .row()

        // Each icon's size is set in its factory, so each cell copies getWidth() and getHeight()
        // straight from it.
        val telegramIcon = createTelegramIcon()
        val emailIcon = createEmailIcon()
        dialog.buttonTable.add<Image?>(telegramIcon).width(telegramIcon.getWidth())
            .height(telegramIcon.getHeight())
        // This builds two rows: the Telegram icon and label, then the e-mail icon and label. Each
        // label sits 30 units right of its icon, and row() ends each pair.
        dialog.getButtonTable().add<Label?>(createTelegramLabel()).padLeft(30f).row()
        dialog.getButtonTable().add<Image?>(emailIcon).width(emailIcon.getWidth())
            .height(emailIcon.getHeight()).padTop(BoardLayout.tinyOffset)
        dialog.getButtonTable().add<Label?>(createEmailLabel()).padLeft(30f)
            .padTop(BoardLayout.tinyOffset).row()
        // bottomOffset is an integer, so 30 is added before the conversion, e.g. 50 + 30 gives
        // 80f.
        dialog.getButtonTable()
            .padBottom((BoardLayout.bottomOffset + 30).toFloat())

        // A BACK or ESCAPE key-down plays the back sound, stops propagation, plays the click sound
        // and dismisses; any other event passes through untouched.
        dialog.addListener(object : EventListener {
            override fun handle(event: Event?): Boolean {
                if (event is InputEvent) {
                    if (event.type == InputEvent.Type.keyDown &&
                        (event.keyCode == Input.Keys.BACK || event.keyCode == Input.Keys.ESCAPE)) {
                        SoundManager.playBackSound()
                        // Only the back key closes the dialog. The back sound and the click sound
                        // both play.
                        event.stop()
                        SoundManager.instance.playClickSound()
                        dismiss()
                        // Both paths return false, so the event is not reported as handled; stop()
                        // is what keeps it from travelling further.
                        return false
                    }
                }
                return false
            }
        })

        // Lays out the tables once, so that sizes are settled before show() adds the dialog to the
        // stage.
        dialog.layout()
    }

    /**
     * Close icon; a press shrinks it briefly and dismisses the overlay.
     */
    private fun createCloseIcon(): Image {
        val icon = Image(ResourcesManager.instance.contactsIcClose)

        icon.setSize(BoardLayout.sixteenthSize.toFloat(), BoardLayout.sixteenthSize.toFloat())
        icon.setOrigin(Align.center)

        // These local flags fix the behaviour per widget: the icons animate without a tap sound,
        // while the clickable labels animate with one.
        val animate = true
        val withSound = false
        icon.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                mouseButton: Int
            ): Boolean {
                // Each sequence scales to 90% in 0.05 s and back to 100% in 0.05 s, around the
                // centre origin set above. With animate true, this sequence and the unconditional
                // one below both start on the same press.
                if (animate) {
                    icon.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )
                }
                if (withSound) {
                    SoundManager.playTapSound()
                }
                icon.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                // Returning false from touchDown leaves the listener out of the rest of this
                // touch, so the action fires on press rather than on release.
                dismiss()
                return false
            }
        })

        return icon
    }

    /**
     * E-mail icon, sized bannerRows by bannerCols; a press animates it and asks the service layer
     * to open e-mail.
     */
    private fun createEmailIcon(): Image {
        val icon = Image(ResourcesManager.instance.contactsIcEmail)

        icon.setSize(BoardLayout.bannerRows.toFloat(), BoardLayout.bannerCols.toFloat())
        icon.setOrigin(Align.center)

        val animate = true
        val withSound = false
        icon.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                mouseButton: Int
            ): Boolean {
                if (animate) {
                    icon.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )
                }
                if (withSound) {
                    SoundManager.playTapSound()
                }
                icon.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                openEmail()
                return false
            }
        })

        return icon
    }

    /**
     * Telegram icon, sixteenthGap square; a press animates it and asks the service layer to open
     * Telegram.
     */
    private fun createTelegramIcon(): Image {
        val icon = Image(ResourcesManager.instance.contactsIcTelegram)

        icon.setSize(BoardLayout.sixteenthGap.toFloat(), BoardLayout.sixteenthGap.toFloat())
        icon.setOrigin(Align.center)

        val animate = true
        val withSound = false
        icon.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                mouseButton: Int
            ): Boolean {
                if (animate) {
                    icon.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )
                }
                if (withSound) {
                    SoundManager.playTapSound()
                }
                icon.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                openTelegram()
                return false
            }
        })

        return icon
    }

    /**
     * For a right-to-left language the English string is used instead of the localized one; the
     * other label factories follow the same rule.
     */
    private fun createEmailLabel(): Label {
        val text =
            if (Lang.isCurrentRtl()) Lang.getEng("contacts_email") else Lang.getString("contacts_email")
        val label = Label(text, txtStyleMain)

        label.setFontScale(FontScaleRatios.iconChipRatio)
        label.setOrigin(Align.center)

        val animate = true
        val withSound = true
        // Unlike the icons, this label also plays the tap sound; otherwise a press behaves like a
        // press on the e-mail icon.
        label.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                mouseButton: Int
            ): Boolean {
                if (animate) {
                    label.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )
                }
                if (withSound) {
                    SoundManager.playTapSound()
                }
                label.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                openEmail()
                return false
            }
        })

        return label
    }

    /**
     * Wrapping is on, and the cell width set in buildLayout() bounds it; this label has no
     * listener.
     */
    private fun createMainLabel(): Label {
        val text =
            if (Lang.isCurrentRtl()) Lang.getEng("contacts_main") else Lang.getString("contacts_main")
        val label = Label(text, txtStyleMain)

        label.setFontScale(FontScaleRatios.iconChipRatio)
        label.setOrigin(Align.center)
        label.wrap = true

        return label
    }

    /**
     * Telegram text, with the same RTL fallback and press behaviour as the e-mail label, but it
     * opens Telegram.
     */
    private fun createTelegramLabel(): Label {
        val text =
            if (Lang.isCurrentRtl()) Lang.getEng("contacts_telegram") else Lang.getString("contacts_telegram")
        val label = Label(text, txtStyleMain)

        label.setFontScale(FontScaleRatios.iconChipRatio)
        label.setOrigin(Align.center)

        val animate = true
        val withSound = true
        label.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                mouseButton: Int
            ): Boolean {
                if (animate) {
                    label.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )
                }
                if (withSound) {
                    SoundManager.playTapSound()
                }
                label.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                openTelegram()
                return false
            }
        })

        return label
    }

    // ========== Actions ==========
    private fun dismiss() {
        // The order matters: SceneManager is reset and the callback runs while the dialog is still
        // on the stage, and only then is it hidden and its resources released.
        SceneManager.instance.overlayType = SceneManager.OverlayType.NONE
        SceneManager.instance.currentDialog = null
        callbackOnClose.onResult(Unit)

        dialog.hide()
        // close() removes the dialog straight after hide() and disposes the contacts textures.
        this.close()
    }

    private fun openEmail() {
        // Delegates to the platform service API; the overlay stays open.
        ServiceManager.instance.serviceApi.openEmail()
    }

    private fun openTelegram() {
        ServiceManager.instance.serviceApi.openTelegram()
    }

    // ========== Lifecycle ==========
    fun close() {
        // Releases the atlas loaded in buildLayout(); the next show() loads it again.
        ResourcesManager.instance.disposeContacts()
        dialog.clear()
        dialog.remove()
    }

    fun show(stage: Stage, callbackOnClose: CallbackResult<Unit>) {
        // The callback is stored before buildLayout() because dismiss() reads it; every show()
        // rebuilds the whole layout.
        this.callbackOnClose = callbackOnClose
        buildLayout()

        // Marks this overlay as the current one; dismiss() sets the type back to NONE and the
        // dialog back to null.
        SceneManager.instance.overlayType = SceneManager.OverlayType.CONTACTS
        SceneManager.instance.currentDialog = this

        dialog.show(stage)
    }
}
