package app.scene

import app.ads.ResourcesManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont

/*
 * Scenes that read the current theme (ResourcesManager.settings) under a name of their own. The
 * colour fields are taken from the theme when a scene first uses them; the fonts are read on
 * every call, so they follow a language change.
 */

// The age choice scene
object UiTheme {
    @JvmStatic fun regularFont(): BitmapFont = ResourcesManager.settings.getMainFont()
    @JvmStatic fun listFont(): BitmapFont = ResourcesManager.settings.labelFont
    @JvmStatic fun selectFont(): BitmapFont = ResourcesManager.settings.getMainFont()

    /**
     * These fields are read once, when UiTheme is first used; a later theme change does not reach
     * them.
     */
    @JvmField val titleColor: String = ResourcesManager.settings.COLOR_CONSENT_MAIN_TITLE
    @JvmField val logoBackground: String = ResourcesManager.settings.COLOR_BGR_DIALOG
    @JvmField val listSelection: String = ResourcesManager.settings.COLOR_DIALOG_UNLOCK_BGR_WATCH
    @JvmField val listFontUnselected: String = ResourcesManager.settings.textColorSecondary
    @JvmField val listFontSelected: String = ResourcesManager.settings.highlightTextColor
    /**
     * The same colour the consent screen uses for its agree button.
     */
    @JvmField val buttonBackground: String = ResourcesManager.settings.COLOR_CONSENT_BTN_BGR_AGREE
    @JvmField val buttonFontColor: String = ResourcesManager.settings.buttonFontColor
    @JvmField val inactiveButtonBackground: String = ResourcesManager.settings.COLOR_GAME_BACK
}

// The consent screen
object Theme {
    /**
     * Every call reads the settings again, so these colours follow a theme change, unlike
     * UiTheme's fields.
     */
    fun font(): BitmapFont = ResourcesManager.settings.getMainFont()
    fun agreeButtonColor(): String = ResourcesManager.settings.COLOR_CONSENT_BTN_BGR_AGREE
    fun disagreeButtonColor(): String = ResourcesManager.settings.COLOR_CONSENT_BTN_BGR_DISAGREE
    fun buttonFontColor(): String = ResourcesManager.settings.COLOR_CONSENT_BTN_TXT
    fun mainTitleColor(): String = ResourcesManager.settings.COLOR_CONSENT_MAIN_TITLE
    fun secondTitleColor(): String = ResourcesManager.settings.COLOR_CONSENT_SECOND_TITLE
    fun bodyTextColor(): String = ResourcesManager.settings.COLOR_CONSENT_TXT
    fun linkColor(): String = ResourcesManager.settings.COLOR_CONSENT_TXT_LINK
}

// The how-to scene
object SceneTheme {
    /**
     * A new Color is parsed on every call; a caller using it every frame can keep the result.
     */
    fun panelColor(): Color = Color.valueOf(ResourcesManager.settings.COLOR_BGR_DIALOG)
    fun buttonFont(): BitmapFont = ResourcesManager.settings.getButtonFont()
    fun bodyFont(): BitmapFont = ResourcesManager.settings.bodyFont()
    fun skipHex(): String = ResourcesManager.settings.COLOR_SKIP
    fun highlightHex(): String = ResourcesManager.settings.COLOR_GAME_RECT_HOWTO_HINT
    fun textHex(): String = ResourcesManager.settings.textColor
}

// The online game scene
object Colors {
    /**
     * Fixed when Colors is first used; getBarColor is the same colour as SceneTheme.panelColor.
     */
    @JvmField val OPPONENT_COLOR_NAME: String = ResourcesManager.settings.COLOR_GAME_MSG
    @JvmStatic fun getBarColor(): Color = Color.valueOf(ResourcesManager.settings.COLOR_BGR_DIALOG)
}
