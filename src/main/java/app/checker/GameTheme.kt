package app.checker

import app.ads.ResourcesManager
import com.badlogic.gdx.graphics.Color
import app.game.GameMode
import ui.Background

/**
 * Abstract base for a game theme: shared fonts, theme colors and the
 * assets and apply steps each concrete theme provides.
 */

// ---------------------------------------------------------------------------
// Main abstract theme
// ---------------------------------------------------------------------------

abstract class GameTheme {

    companion object {
        /**
         * The style argument is ignored: every mode gets a fresh default ThemeColors, so callers
         * cannot tell modes apart through this method, and each call returns a new instance.
         */
        fun forStyle(style: GameMode): ThemeColors = ThemeColors()
    }

    /**
     * Reads through to ResourcesManager on every access rather than caching, so it always reflects
     * whatever font the manager holds at that moment.
     */
    val bmpFontMain: Background
        get() = ResourcesManager.bmpFontMain

    val bmpFontDigits: Background
        get() = ResourcesManager.bmpFontDigits

    val bmpFontHighlight: Background
        get() = ResourcesManager.bmpFontHighlight

    /**
     * A "#RRGGBB" hex string, fixed for every subclass; unlike the lateinit colors below it is
     * usable as soon as the theme is constructed.
     */
    val accentColorHex: String = "#FFF69B"

    // Theme colors; reading one before it has been set throws.

    lateinit var COLOR_GAME_UNDO_HINT_ON: String
    /**
     * The String colors here are hex-style text, while the few typed as Color hold a libGDX Color
     * object; the two kinds are not interchangeable without conversion.
     */
    lateinit var COLOR_GAME_UNDO_HINT_OFF: String

    lateinit var COLOR_ONLINE_AUTH_RECT_BTN_CONTINUE: String
    lateinit var COLOR_ONLINE_AUTH_TXT_LOADING: String
    lateinit var COLOR_ONLINE_AUTH_TXT_REQ_ITEM_PASSED: String
    lateinit var COLOR_ONLINE_AUTH_TXT_REQ_ITEM_MISSED: String
    lateinit var COLOR_ONLINE_AUTH_TXT_REQ_ITEM_UNKNOWN_STATE: String
    lateinit var COLOR_ONLINE_AUTH_TXT_SECONDARY: String

    lateinit var COLOR_RED: String
    lateinit var COLOR_YELLOW: String
    lateinit var COLOR_GREEN: String
    lateinit var COLOR_NEUTRAL: String

    lateinit var COLOR_GAME_NEW: String
    lateinit var COLOR_GAME_BACK: String

    lateinit var COLOR_GAME_VS: String
    lateinit var COLOR_GAME_CROSS_SCORE: String
    lateinit var COLOR_GAME_NOUGHT_SCORE: String
    lateinit var COLOR_GAME_TIE_SCORE: String

    lateinit var COLOR_GAME_CURR_RECT_TURN: String
    lateinit var COLOR_GAME_MSG_COMP_TURN: String
    lateinit var COLOR_GAME_MSG: String
    lateinit var COLOR_GAME_MSG_TXT_STATUS_WARNING: String
    lateinit var COLOR_GAME_TXT_AUTO_START_LEFT: String

    lateinit var COLOR_GAME_RECT_HOWTO_HINT: String
    lateinit var COLOR_GAME_RECT_HOWTO_UNDO: String

    /**
     * The tile colors are Color objects rather than strings, so a subclass must build a Color
     * instance before these are read.
     */
    lateinit var COLOR_GAME_RECT_TILE_HINT: Color
    lateinit var COLOR_GAME_RECT_TILE_UNDO: Color

    lateinit var COLOR_PAUSE_PREF_TITLE: String

    lateinit var COLOR_MSG_ACTION: String

    lateinit var COLOR_SKIP: String

    lateinit var COLOR_DIALOG_UNLOCK_TXT_MAIN: String
    lateinit var COLOR_DIALOG_UNLOCK_TXT_WATCH: String
    lateinit var COLOR_DIALOG_UNLOCK_TXT_BUY: String

    /**
     * Set as a Color object while the dialog backgrounds after it stay strings.
     */
    lateinit var COLOR_BGR_RGBA: Color
    lateinit var COLOR_BGR_DIALOG: String
    lateinit var COLOR_BGR_DIALOG_BTN_BGR: String

    lateinit var COLOR_DIALOG_UNLOCK_BGR_WATCH: String
    lateinit var COLOR_DIALOG_SHOP_BGR_PRICE: String
    lateinit var COLOR_DIALOG_SHOP_TXT_ITEM: String

    lateinit var COLOR_CONSENT_MAIN_TITLE: String
    lateinit var COLOR_CONSENT_SECOND_TITLE: String
    lateinit var COLOR_CONSENT_TXT_LINK: String
    lateinit var COLOR_CONSENT_BTN_BGR_AGREE: String
    lateinit var COLOR_CONSENT_BTN_BGR_DISAGREE: String
    lateinit var COLOR_CONSENT_BTN_TXT: String
    lateinit var COLOR_CONSENT_TXT: String


    /**
     * The slots are lateinit like the named colors: a subclass that leaves any of them unset makes
     * the first read throw UninitializedPropertyAccessException, not return a default.
     */
    lateinit var colorSlot1: String
    lateinit var colorSlot2: String
    lateinit var colorSlot3: String
    lateinit var colorSlot4: String
    lateinit var colorSlot5: String
    lateinit var colorSlot6: String
    lateinit var colorSlot7: String
    lateinit var colorSlot8: String
    lateinit var colorSlot9: String
    lateinit var colorSlot10: String
    lateinit var colorSlot11: String
    lateinit var colorSlot12: String
    lateinit var colorSlot13: String
    lateinit var colorSlot14: String
    lateinit var colorSlot15: String
    lateinit var colorSlot16: String
    lateinit var colorSlot17: String
    lateinit var colorSlot18: String
    lateinit var colorSlot19: String
    lateinit var colorSlot20: String
    lateinit var colorSlot21: String
    lateinit var colorSlot22: String
    lateinit var colorSlot23: String
    lateinit var colorSlot24: String
    lateinit var colorSlot25: String
    lateinit var colorSlot26: String
    lateinit var colorSlot27: String
    lateinit var colorSlot28: String
    lateinit var colorSlot29: String
    lateinit var colorSlot30: String
    lateinit var colorSlot31: String
    lateinit var colorSlot32: String
    lateinit var colorSlot33: String
    lateinit var colorSlot34: String
    lateinit var colorSlot35: String
    lateinit var colorSlot36: String
    lateinit var colorSlot37: String
    lateinit var colorSlot38: String
    lateinit var colorSlot39: String
    lateinit var colorSlot40: String
    lateinit var colorSlot41: String
    lateinit var colorSlot42: String
    lateinit var colorSlot43: String
    lateinit var colorSlot44: String
    lateinit var colorSlot45: String
    lateinit var colorSlot46: String
    lateinit var colorSlot47: String
    lateinit var colorSlot48: String
    lateinit var colorSlot49: String
    lateinit var colorSlot50: String
    lateinit var colorSlot51: String
    lateinit var colorSlot52: String
    lateinit var colorSlot53: String
    lateinit var colorSlot54: String
    lateinit var colorSlot55: String
    lateinit var colorSlot56: String

    // ── Core visual assets ────────────────────────────────────
    abstract val backgroundImages: Array<String>
    /**
     * Concrete themes must supply every abstract member below; none has a fallback here.
     */
    abstract val primaryColor: Color
    abstract val panelBackground: Background
    abstract val headerBackground: Background
    abstract val footerBackground: Background
    abstract val buttonBackground: Background
    abstract val dialogBackground: Background

    // ── Title Bar / Board ─────────────────────────────────────
    abstract fun buildBoardTitle(): String
    abstract val titleColor: Color

    // ── Main lists ────────────────────────────────────────────
    abstract val listBackground: Background
    abstract val highlightBackground: Background
    abstract val overlayBackground: Background

    // ── Game Element Assets ────────────────────────────────────
    abstract val settingsIconName: String

    // ── Apply methods ─────────────────────────────────────────

    abstract fun applyButtonStyles()
    abstract fun applyPieceStyles()
    abstract fun applyBorderStyles()
    abstract fun applyLabelStyles()
    abstract fun applyMenuStyles()
    abstract fun applyBoardStyles()
    abstract fun applyScoreStyles()
    abstract fun applyHintStyles()
    abstract fun applyDialogStyles()
    abstract fun applyToastStyles()
    abstract fun applyTooltipStyles()
    abstract fun applyTitleStyles()
}
