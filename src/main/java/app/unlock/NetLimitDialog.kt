/*
 * Builds and shows a notice that an online play limit has been reached, then hands control back
 * through the exit lambda. show() builds a fresh Dialog on every call and puts it on
 * SceneManager's stage. The class keeps no state between calls and leaves SceneManager's overlay
 * type alone. The title and reset text depend on netLimitsManager.config as read at build time,
 * and every string comes from Lang.getEng. Both the OK button and the back key hide and remove the
 * dialog, then call exit.
 */
package app.unlock

import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.ServiceManager
import app.ads.SoundManager
import com.badlogic.gdx.Input
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import app.checker.BoardLayout
import app.checker.FontScaleRatios
import app.debug.AppLog
import app.game.Lang
import app.platform.Logger
import app.settings.TimePeriod
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align

class NetLimitDialog {
    fun show(exit: () -> Unit) {
        buildDialog(exit).show(SceneManager.instance.stage)
    }

    private fun buildDialog(exit: () -> Unit): Dialog {
        // The !! throws if the shared skin has not been created yet.
        val skin = ResourcesManager.instance.skin!!
        val padding = 26f
        // The content width leaves the padding on both sides, e.g. 480 - 2 * 26 = 428; every row
        // and the button use it.
        val w = BoardLayout.referenceWidth - 2 * padding
        val dialog = Dialog("", skin, "dialog")
        dialog.setWidth(w)
        dialog.setHeight(BoardLayout.referenceHeight)
        dialog.setFillParent(true)
        dialog.align(Align.center)

        dialog.contentTable
            .padTop(40f)
            .padLeft(padding)
            .padRight(padding)
            .padBottom(40f)

        // The button row sits cellHeight above the bottom edge.
        dialog.buttonTable.padBottom(BoardLayout.cellHeight.toFloat())

        val title = createTitleLabel(skin)
        val text = createResetLabel(skin)
        val desc = createBodyLabel(skin)

        dialog.contentTable.add(title).width(w).top().row()
        dialog.contentTable.add(text).width(w).padTop(20f).row()
        dialog.contentTable.add(desc).width(w).padTop(40f).row()
        dialog.buttonTable.add(createOkButton(dialog, skin, exit)).width(w).height(60f)

        // A BACK or ESCAPE key-down plays the back sound, stops propagation, writes an optional
        // log line, plays the click sound, then follows the same close path as OK.
        dialog.addListener(object : EventListener {
            override fun handle(e: Event?): Boolean {
                if (e is InputEvent && e.type == InputEvent.Type.keyDown &&
                    (e.keyCode == Input.Keys.BACK || e.keyCode == Input.Keys.ESCAPE)) {
                    SoundManager.playBackSound()
                    // The back key removes the dialog and calls exit(), just as OK does.
                    e.stop()
                    if (AppLog.enabled) Logger.log("app", "dialogPause back clicked")
                    SoundManager.instance.playClickSound()
                    // remove() right after hide() takes the dialog off the stage at once, and
                    // exit() runs only after that.
                    dialog.hide()
                    dialog.remove()
                    exit()
                    return false
                }
                return false
            }
        })
        return dialog
    }

    private fun createBodyLabel(skin: Skin): Label {
        // This is always the English string, whatever the current language is.
        val bodyText = Lang.getEng("dialog_mutliplayer_net_limit_reached_description")
        val body = Label(bodyText, skin.get(Label.LabelStyle::class.java))
        body.setFontScale(FontScaleRatios.lineTinyRatio)
        body.setColor(Color.WHITE)
        body.setOrigin(Align.center)
        body.wrap = true
        body.setAlignment(Align.topLeft)

        return body
    }

    private fun createOkButton(dialog: Dialog, skin: Skin, exit: () -> Unit): TextButton {
        val btnText = Lang.getEng("ok")
        val btn = TextButton(btnText, skin, "default")
        btn.label.setFontScale(FontScaleRatios.toastRatio)
        btn.label.setColor(Color.WHITE)
        // needed for the scale animation on touch
        btn.setTransform(true)
        btn.height = 60f
        val animate = true
        val withSound = true
        // A press plays the tap sound and then the click sound, and starts two identical 0.1 s
        // scale pulses. Returning false makes it act on press rather than on release.
        val buttonListener = object : ClickListener() {
            override fun touchDown(
                event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int
            ): Boolean {
                if (animate) {
                    btn.addAction(
                        Actions.sequence(
                            Actions.scaleTo(0.9f, 0.9f, 0.05f),
                            Actions.scaleTo(1f, 1f, 0.05f)
                        )
                    )
                }
                if (withSound) {
                    SoundManager.playTapSound()
                }

                SoundManager.instance.playClickSound()
                btn.addAction(
                    Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f),
                        Actions.scaleTo(1f, 1f, 0.05f)
                    )
                )
                dialog.hide()
                dialog.remove()
                exit()
                return false
            }
        }
        btn.addListener(buttonListener)
        return btn
    }

    private fun createResetLabel(skin: Skin): Label {
        // A DAY period selects the "tomorrow" text; any other value selects the next-month text.
        val allowedTime = ServiceManager.instance.netLimitsManager.config.maxTimePeriod

        val resetText: String =
            if (allowedTime == TimePeriod.DAY) {
                Lang.getEng("tomorrow")
            } else {
                Lang.getEng("next_month")
            }
        // The parts are joined as subtitle, space, reset word and full stop.
        val text: String =
            Lang.concat(
                Lang.getEng("dialog_mutliplayer_net_limit_reached_sub_title"),
                " ",
                resetText,
                "."
            )

        val reset = Label(text, skin.get(Label.LabelStyle::class.java))
        reset.setFontScale(FontScaleRatios.navIconRatio)
        reset.setColor(Color.WHITE)
        reset.setOrigin(Align.center)
        reset.wrap = true
        reset.setAlignment(Align.topLeft)
        return reset
    }

    private fun createTitleLabel(skin: Skin): Label {
        // An enabled limit picks the personal-limit title; a disabled one picks the server-limit
        // title.
        val isLimitEnabled: Boolean = ServiceManager.instance.netLimitsManager.config.isEnabled
        val titleText: String =
            if (isLimitEnabled) {
                Lang.getEng("dialog_mutliplayer_net_limit_you_reached_title")
            } else {
                Lang.getEng("dialog_mutliplayer_net_limit_server_reached_title")
            }
        val title = Label(titleText, skin.get(Label.LabelStyle::class.java))
        title.setFontScale(FontScaleRatios.navIconRatio)
        // The title colour is parsed from the theme's gameIcMenu hex string.
        title.setColor(Color.valueOf(ResourcesManager.settings.gameIcMenu))
        title.setAlignment(Align.center)
        title.setOrigin(Align.center)
        title.wrap = true

        return title
    }
}
