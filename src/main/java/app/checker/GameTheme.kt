/*
 * Holds the colour and font choices the game's scenes read, and declares the assets and apply
 * steps every concrete theme must supply. A subclass implements the twelve abstract apply methods,
 * which store colours through the one-line setters into the lateinit and @JvmField fields.
 * applyAll runs those methods in a fixed order and then copies a set of the results into alias
 * fields. Every load method calls applyAll, so the colours are rebuilt each time a scene or
 * overlay is built. Fonts and colour drawables are not kept here but fetched from ResourcesManager
 * on each read.
 */
package app.checker

import app.ads.ResourcesManager
import com.badlogic.gdx.graphics.Color
import app.game.GameMode
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.utils.Drawable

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
         * Returns a new ThemeColors on each call; the style argument is never read, so every
         * GameMode gets the same result.
         */
        fun forStyle(style: GameMode): ThemeColors = ThemeColors()

        // Alpha of the primary colour on light themes, and of the title colour
        const val SHADE_ALPHA = 0.6f
        /**
         * Alpha that getSettingsTint forces onto the dialog colour, so settings rows are drawn 90%
         * opaque whatever alpha the hex string carried.
         */
        const val ROW_ALPHA = 0.9f
    }

    /**
     * Custom getter with no backing field: each read asks ResourcesManager again, so a font
     * replaced there is seen at once through this theme.
     */
    val bmpFontMain: BitmapFont
        get() = ResourcesManager.bmpFontMain

    /**
     * Same live lookup as bmpFontMain; every font accessor further down resolves to one of these
     * three properties.
     */
    val bmpFontDigits: BitmapFont
        get() = ResourcesManager.bmpFontDigits

    val bmpFontHighlight: BitmapFont
        get() = ResourcesManager.bmpFontHighlight

    /**
     * A fixed "#RRGGBB" string; no setter or apply step in this class changes it.
     */
    val accentColorHex: String = "#FFF69B"

    // Theme colors; reading one before it has been set throws.

    lateinit var COLOR_GAME_UNDO_HINT_ON: String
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
     * Kept as libGDX Color objects rather than hex strings; setShiningGreen and setShiningRed fill
     * them, and shiningGreen and shiningRed return the same instance.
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
     * Also a Color object, filled by setLabelTextColor despite that setter's name.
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
     * The setters below fill colorSlot1 through colorSlot18; a slot that no setter has filled
     * throws on read like the other lateinit fields.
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

    // Colours the scenes read under their own names ("#RRGGBB"); the apply methods set them.
    @JvmField var buttonColor = ""
    /**
     * Unlike the lateinit fields these start as empty strings, so a read before the apply methods
     * run returns an empty string instead of throwing.
     */
    @JvmField var textColorPressed = ""
    @JvmField var colorButtonDark = ""
    @JvmField var buttonFontColor = ""
    @JvmField var colorPanel = ""
    @JvmField var colorListBackground = ""
    @JvmField var colorSubtle = ""
    @JvmField var colorRoomName = ""
    @JvmField var loseColor = ""
    @JvmField var textColorSecondary = ""
    @JvmField var highlightTextColor = ""
    @JvmField var warningTextColor = ""
    @JvmField var colorWelcome = ""
    @JvmField var colorTitle = ""
    @JvmField var colorSuccess = ""
    @JvmField var colorJoinButton = ""
    @JvmField var colorSaveButton = ""
    @JvmField var colorHeader = ""
    @JvmField var colorLoading = ""
    @JvmField var labelColor = ""
    @JvmField var tieColor = ""
    @JvmField var backgroundColor = ""
    @JvmField var textColorPrimary = ""
    @JvmField var colorAutoLabel = ""
    @JvmField var colorCounter = ""
    @JvmField var winColor = ""
    @JvmField var colorDanger = ""
    @JvmField var successColor = ""
    @JvmField var colorError = ""
    @JvmField var congratsColor = ""
    @JvmField var gameIcMenu = ""
    @JvmField var buttonBackgroundColor = ""
    @JvmField var okButtonColor = ""
    @JvmField var cancelButtonColor = ""
    @JvmField var declineColor = ""
    @JvmField var toastFontColor = ""
    @JvmField var divideBarColor = ""
    @JvmField var colorButtonLabel = ""

    // ── Setters the apply methods call, one colour each ──────
    fun setButtonHighlight(value: String) { COLOR_GAME_UNDO_HINT_ON = value }
    /**
     * Each setter writes exactly one field, and the field often has an unrelated name:
     * setButtonHighlight fills COLOR_GAME_UNDO_HINT_ON and setPiecePrimary fills COLOR_RED. To see
     * where a colour ends up, follow the assignment, not the setter name.
     */
    fun setButtonForeground(value: String) { COLOR_GAME_UNDO_HINT_OFF = value }
    fun setButtonFill(value: String) { buttonColor = value }
    fun setButtonPressed(value: String) { textColorPressed = value }
    fun setButtonConfirm(value: String) { COLOR_ONLINE_AUTH_RECT_BTN_CONTINUE = value }
    /**
     * Slot setters like this one are the only writers of the colorSlot fields in this class.
     */
    fun setButtonBorder(value: String) { colorSlot1 = value }
    fun setButtonShadow(value: String) { colorButtonDark = value }
    fun setButtonTextColor(value: String) { buttonFontColor = value }
    /**
     * Takes a Color, not a hex string, and stores it in COLOR_BGR_RGBA.
     */
    fun setLabelTextColor(value: Color) { COLOR_BGR_RGBA = value }
    fun setPiecePrimary(value: String) { COLOR_RED = value }
    fun setPieceSecondary(value: String) { colorPanel = value }
    fun setPieceInverted(value: String) { colorListBackground = value }
    fun setPieceText(value: String) { colorSlot2 = value }
    fun setPieceSelection(value: String) { COLOR_YELLOW = value }
    fun setGroupBorderShadow(value: String) { colorSubtle = value }
    fun setDarkMovedCell(value: String) { colorRoomName = value }
    /**
     * loseColor is later copied into lossesColor by applyAliases, so changing this setter's target
     * also changes lossesColor.
     */
    fun setLightMovedCell(value: String) { loseColor = value }
    fun setDisabledPiece(value: String) { COLOR_GREEN = value }
    fun setHighlightReverse(value: String) { textColorSecondary = value }
    fun setSelectedFigure(value: String) { highlightTextColor = value }
    fun setHighlightAlt(value: String) { warningTextColor = value }
    fun setLightSelectionShadow(value: String) { colorWelcome = value }
    fun setDarkSelectionShadow(value: String) { colorTitle = value }
    fun setSelectedFigureBorderShadow(value: String) { colorSuccess = value }
    fun setLightPanelBorder(value: String) { colorJoinButton = value }
    fun setDarkPanelBorder(value: String) { COLOR_GAME_BACK = value }
    fun setBorderShade(value: String) { colorSlot3 = value }
    fun setBorderAccent(value: String) { colorSaveButton = value }
    fun setBorderPositive(value: String) { COLOR_GAME_NEW = value }
    fun setBorderInfo(value: String) { colorHeader = value }
    fun setBorderLight(value: String) { colorLoading = value }
    fun setLabelBackground(value: String) { labelColor = value }
    fun setLabelAccent(value: String) { tieColor = value }
    fun setLabelMuted(value: String) { COLOR_NEUTRAL = value }
    fun setMenuBackground(value: String) { backgroundColor = value }
    fun setMenuText(value: String) { textColorPrimary = value }
    fun setMenuActive(value: String) { colorAutoLabel = value }
    fun setMenuHighlight(value: String) { colorCounter = value }
    fun setBoardBase(value: String) { colorSlot4 = value }
    fun setBoardMuted(value: String) { colorSlot5 = value }
    fun setBoardHint(value: String) { COLOR_GAME_RECT_HOWTO_HINT = value }
    fun setBoardGold(value: String) { COLOR_GAME_CURR_RECT_TURN = value }
    fun setLineColor(value: String) { colorSlot6 = value }
    fun setLineColorAlt(value: String) { COLOR_GAME_MSG_COMP_TURN = value }
    fun setRedColor(value: String) { COLOR_GAME_RECT_HOWTO_UNDO = value }
    /**
     * winColor feeds winsColor through applyAliases at the end of applyAll.
     */
    fun setGreenAccent(value: String) { winColor = value }
    fun setBoundaryColor(value: String) { COLOR_GAME_MSG = value }
    fun setBoardContrast(value: String) { COLOR_GAME_VS = value }
    fun setCheckerHighlight(value: String) { COLOR_GAME_MSG_TXT_STATUS_WARNING = value }
    fun setXPieceColor(value: String) { COLOR_GAME_CROSS_SCORE = value }
    fun setOPieceColor(value: String) { COLOR_GAME_NOUGHT_SCORE = value }
    fun setDarkRed(value: String) { colorDanger = value }
    fun setBoardInfo(value: String) { colorSlot7 = value }
    fun setGreenMark(value: String) { successColor = value }
    fun setRedMark(value: String) { colorError = value }
    /**
     * Stores the Color reference it is given, so the caller and the theme share one object;
     * changing it afterwards changes the tile colour too.
     */
    fun setShiningRed(value: Color) { COLOR_GAME_RECT_TILE_UNDO = value }
    fun setShiningGreen(value: Color) { COLOR_GAME_RECT_TILE_HINT = value }
    fun setScoreAccent(value: String) { COLOR_GAME_TIE_SCORE = value }
    fun setScoreText(value: String) { COLOR_GAME_TXT_AUTO_START_LEFT = value }
    fun setScoreHighlight(value: String) { congratsColor = value }
    fun setScoreBonus(value: String) { COLOR_MSG_ACTION = value }
    fun setHintPanelBackground(value: String) { COLOR_BGR_DIALOG_BTN_BGR = value }
    fun setHintSecondaryBackground(value: String) { colorSlot8 = value }
    fun setHintAccent(value: String) { colorSlot9 = value }
    fun setHintText(value: String) { colorSlot10 = value }
    fun setHintForeground(value: String) { colorSlot11 = value }
    fun setHintShadow(value: String) { colorSlot12 = value }
    fun setHintBorder(value: String) { colorSlot13 = value }
    fun setHintDark(value: String) { colorSlot14 = value }
    fun setHintMuted(value: String) { COLOR_SKIP = value }
    fun setHintLight(value: String) { colorSlot15 = value }
    fun setHintTitle(value: String) { COLOR_PAUSE_PREF_TITLE = value }
    fun setHintHighlight(value: String) { gameIcMenu = value }
    fun setHintContrast(value: String) { colorSlot16 = value }
    fun setDialogPanelBackground(value: String) { COLOR_BGR_DIALOG = value }
    fun setDialogSecondaryBackground(value: String) { buttonBackgroundColor = value }
    fun setDialogBackdrop(value: String) { colorSlot17 = value }
    fun setDialogPanelAccent(value: String) { COLOR_DIALOG_UNLOCK_BGR_WATCH = value }
    fun setDialogText(value: String) { COLOR_DIALOG_UNLOCK_TXT_MAIN = value }
    fun setDialogMuted(value: String) { COLOR_ONLINE_AUTH_TXT_SECONDARY = value }
    fun setDialogButtonText(value: String) { COLOR_DIALOG_UNLOCK_TXT_WATCH = value }
    fun setDialogBorderMuted(value: String) { COLOR_ONLINE_AUTH_TXT_REQ_ITEM_UNKNOWN_STATE = value }
    fun setDialogLight(value: String) { COLOR_DIALOG_SHOP_TXT_ITEM = value }
    fun setDialogForeground(value: String) { COLOR_DIALOG_UNLOCK_TXT_BUY = value }
    fun setDialogPositive(value: String) { okButtonColor = value }
    fun setDialogNeutral(value: String) { cancelButtonColor = value }
    fun setDialogNegative(value: String) { declineColor = value }
    fun setDialogContrast(value: String) { COLOR_DIALOG_SHOP_BGR_PRICE = value }
    fun setToastText(value: String) { toastFontColor = value }
    fun setToastBorder(value: String) { divideBarColor = value }
    fun setToastSuccess(value: String) { COLOR_ONLINE_AUTH_TXT_REQ_ITEM_PASSED = value }
    fun setToastAccent(value: String) { colorButtonLabel = value }
    fun setToastError(value: String) { COLOR_ONLINE_AUTH_TXT_REQ_ITEM_MISSED = value }
    fun setToastInfo(value: String) { colorSlot18 = value }
    fun setTooltipText(value: String) { COLOR_ONLINE_AUTH_TXT_LOADING = value }
    fun setTitleScore(value: String) { COLOR_CONSENT_TXT_LINK = value }
    fun setTitleGold(value: String) { COLOR_CONSENT_BTN_BGR_DISAGREE = value }
    fun setTitleBest(value: String) { COLOR_CONSENT_SECOND_TITLE = value }
    fun setTitleGuest(value: String) { COLOR_CONSENT_BTN_BGR_AGREE = value }
    fun setTitleWhite(value: String) { COLOR_CONSENT_BTN_TXT = value }
    fun setTitleHighlight(value: String) { COLOR_CONSENT_MAIN_TITLE = value }
    fun setTitleDark(value: String) { COLOR_CONSENT_TXT = value }

    /**
     * Returns the stored Color itself, not a copy; throws if setShiningRed has not run yet.
     */
    fun shiningRed(): Color = COLOR_GAME_RECT_TILE_UNDO
    fun shiningGreen(): Color = COLOR_GAME_RECT_TILE_HINT

    // ── The same colours under the names other screens read ──
    val vsColor: String get() = COLOR_GAME_VS
    /**
     * Computed on every read, so these names show the field's current value after any later setter
     * or apply call; those backed by lateinit fields throw until set.
     */
    val scoreXColor: String get() = COLOR_GAME_CROSS_SCORE
    val scoreOColor: String get() = COLOR_GAME_NOUGHT_SCORE
    val scoreTieColor: String get() = COLOR_GAME_TIE_SCORE
    val menuLabelColor: String get() = COLOR_GAME_BACK
    val continueLabelColor: String get() = COLOR_GAME_NEW
    val waitingColor: String get() = COLOR_GAME_MSG
    /**
     * Reads COLOR_MSG_ACTION, which setScoreBonus fills; it is not accentColorHex.
     */
    val accentColor: String get() = COLOR_MSG_ACTION
    val prefLabelColor: String get() = COLOR_PAUSE_PREF_TITLE
    val requiredColor: String get() = COLOR_ONLINE_AUTH_TXT_SECONDARY
    val loadingColor: String get() = COLOR_ONLINE_AUTH_TXT_LOADING
    val correctTextColor: String get() = successColor
    val errorTextColor: String get() = colorError
    val chipTextColor: String get() = toastFontColor
    /**
     * The JVM getter name is changed because the default one would clash with the explicit
     * getTextColor() below.
     */
    @get:JvmName("textColorValue")
    val textColor: String get() = COLOR_DIALOG_UNLOCK_TXT_MAIN
    fun getTextColor(): String = textColor
    /**
     * Reads the errorColor field, which applyAliases copies from colorError only at the end of
     * applyAll; until then it holds an empty string.
     */
    fun getErrorColor(): String = errorColor
    fun getButtonColor(): String = buttonColor
    /**
     * COLOR_DIALOG_UNLOCK_TXT_BUY is filled by setDialogForeground, and
     * COLOR_DIALOG_UNLOCK_TXT_WATCH by setDialogButtonText.
     */
    fun getBuyTextColor(): String = COLOR_DIALOG_UNLOCK_TXT_BUY
    fun getWatchTextColor(): String = COLOR_DIALOG_UNLOCK_TXT_WATCH

    // The clear colour of the scenes
    fun backgroundColor(): Color = Color.valueOf(backgroundColor)
    /**
     * Color.valueOf parses the hex string into a new Color on each call, so callers may change the
     * result without affecting the theme.
     */
    fun getBackgroundColor(): Color = backgroundColor()
    /**
     * Parses COLOR_BGR_DIALOG, then overwrites its alpha with ROW_ALPHA: "#204060" gives r 32/255,
     * g 64/255, b 96/255 and a 0.9. Throws if COLOR_BGR_DIALOG has not been set.
     */
    fun getSettingsTint(): Color = Color.valueOf(COLOR_BGR_DIALOG).apply { a = ROW_ALPHA }

    // ── Fonts: regular text, titles and buttons, digits ──────
    @get:JvmName("mainFontValue")
    val mainFont: BitmapFont get() = bmpFontMain
    /**
     * Aliases: main, small, font and body read bmpFontMain; secondary, board, button, mainTitle
     * and heading read bmpFontHighlight; digits, label and counter read bmpFontDigits. mainFont's
     * getter is renamed on the JVM so it does not clash with getMainFont.
     */
    fun getMainFont(): BitmapFont = mainFont
    fun getSecondaryFont(): BitmapFont = bmpFontHighlight
    /**
     * The board and button fonts share bmpFontHighlight with the titles, so replacing that font
     * changes all three.
     */
    fun getBoardFont(): BitmapFont = bmpFontHighlight
    fun getDigitsFont(): BitmapFont = bmpFontDigits
    fun getSmallFont(): BitmapFont = bmpFontMain
    fun getButtonFont(): BitmapFont = bmpFontHighlight
    val mainTitleFont: BitmapFont get() = bmpFontHighlight
    val font: BitmapFont get() = bmpFontMain
    val labelFont: BitmapFont get() = bmpFontDigits
    fun bodyFont(): BitmapFont = bmpFontMain
    fun headingFont(): BitmapFont = bmpFontHighlight
    fun counterFont(): BitmapFont = bmpFontDigits

    // ── Backgrounds in theme colours (none before the skin exists) ──
    fun defaultBackground(): Drawable? = ResourcesManager.colorDrawable(backgroundColor)
    /**
     * Each call builds from the string held at that moment. COLOR_BGR_DIALOG is lateinit, so this
     * throws before the dialog colour is set, while the other two read fields that start empty.
     */
    fun dialogPanelBackground(): Drawable? = ResourcesManager.colorDrawable(COLOR_BGR_DIALOG)
    fun listPanelBackground(): Drawable? = ResourcesManager.colorDrawable(colorListBackground)

    // ── Loading per scene and overlay ─────────────────────────
    // Each scene and overlay sets the colours again when it is built, so the ones taken from the
    // settings (the checker set's piece colours) follow the player's latest choice.
    fun applyAll() {
        // The twelve subclass steps run in this fixed order; if two of them set the same field,
        // the later one wins.
        applyButtonStyles()
        applyPieceStyles()
        applyBorderStyles()
        applyLabelStyles()
        applyMenuStyles()
        applyBoardStyles()
        applyScoreStyles()
        applyHintStyles()
        applyDialogStyles()
        applyToastStyles()
        applyTooltipStyles()
        applyTitleStyles()
        // Must stay last: it copies values the steps above have just set, and if run earlier it
        // would copy the previous or empty values.
        applyAliases()
    }

    // Sets the colours again, as the pre-game screen does once a new background is in place
    fun updateColors() = applyAll()

    // ── The same colours under the names other screens read as fields ──
    @JvmField var errorColor = ""
    /**
     * Plain copies, not getters: each keeps the value from the last applyAliases run, so a setter
     * called outside applyAll leaves these stale until applyAll runs again.
     */
    @JvmField var buttonFill = ""
    @JvmField var buttonTextColor = ""
    @JvmField var dialogTitleColor = ""
    @JvmField var highlightColor = ""
    @JvmField var lockedColor = ""
    @JvmField var startColor = ""
    @JvmField var startTextColor = ""
    @JvmField var rankLayerColor = ""
    @JvmField var rankLabelColor = ""
    @JvmField var rankValueColor = ""
    @JvmField var globalButtonFill = ""
    @JvmField var statsLayerFill = ""
    @JvmField var winsColor = ""
    @JvmField var tiesColor = ""
    @JvmField var lossesColor = ""
    @JvmField var welcomeColor = ""

    /**
     * Copies seventeen source fields into the alias fields. It reads lateinit fields such as
     * COLOR_GAME_BACK, COLOR_BGR_DIALOG and COLOR_GAME_CURR_RECT_TURN, so it throws if the
     * subclass steps left any of them unset.
     */
    private fun applyAliases() {
        errorColor = colorError
        buttonFill = buttonColor
        buttonTextColor = buttonFontColor
        dialogTitleColor = colorTitle
        highlightColor = colorButtonDark
        lockedColor = COLOR_GAME_BACK
        startColor = COLOR_GAME_NEW
        startTextColor = textColorPrimary
        rankLayerColor = COLOR_BGR_DIALOG
        rankLabelColor = labelColor
        rankValueColor = COLOR_GAME_CURR_RECT_TURN
        globalButtonFill = colorJoinButton
        statsLayerFill = COLOR_BGR_DIALOG_BTN_BGR
        winsColor = winColor
        tiesColor = tieColor
        lossesColor = loseColor
        welcomeColor = colorWelcome
    }

    /**
     * Every load method, whatever scene it names, reruns the full applyAll; none of them sets only
     * a scene-specific subset.
     */
    fun loadConsentTheme() = applyAll()
    fun loadAgeChoiceTheme() = applyAll()
    fun loadMainMenuTheme() = applyAll()
    fun loadPreGameTheme() = applyAll()
    fun loadGameTheme() = applyAll()
    fun loadOnlineMultiplayerTheme() = applyAll()
    fun loadProfileTheme() = applyAll()
    fun loadShopResources() = applyAll()
    fun loadUnlockResources() = applyAll()
    fun loadOnlineAuthResources() = applyAll()
    fun loadPauseResources() = applyAll()

    // ── Core visual assets ────────────────────────────────────
    abstract fun getBackgroundImages(): Array<String>
    /**
     * getPrimaryColor and the Drawable getters come from each subclass; the Drawables are
     * nullable, so callers must cope with a missing background.
     */
    abstract fun getPrimaryColor(): Color
    abstract fun getPanelBackground(): Drawable?
    abstract fun getHeaderBackground(): Drawable?
    abstract fun getFooterBackground(): Drawable?
    abstract fun getButtonBackground(): Drawable?
    abstract fun getDialogBackground(): Drawable?

    // ── Title Bar / Board ─────────────────────────────────────
    abstract fun buildBoardTitle(): String
    /**
     * Supplied by the subclass; SHADE_ALPHA in the companion is described as the alpha of the
     * title colour.
     */
    abstract fun getTitleColor(): Color

    // ── Main lists ────────────────────────────────────────────
    abstract fun getListBackground(): Drawable?
    abstract fun getHighlightBackground(): Drawable?
    abstract fun getOverlayBackground(): Drawable?

    // ── Game Element Assets ────────────────────────────────────
    abstract fun getSettingsIconName(): String

    // ── Apply methods ─────────────────────────────────────────

    abstract fun applyButtonStyles()
    /**
     * Subclasses implement these by calling the setters above. A lateinit field that none of them
     * sets stays unset, and its first read throws, whether in applyAliases or in a scene.
     */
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
