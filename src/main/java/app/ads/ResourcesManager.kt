package app.ads

import app.achievements.PlayerProfile
import app.checker.GameTheme
import app.checker.ThemeColors
import app.debug.AppLog
import app.game.BoardTheme
import app.game.GameSettings
import app.game.PieceColor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.List as UiList
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.ui.Window
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable

/**
 * Holds the game's theme, fonts, skins and images. Each scene's and overlay's images come from
 * one atlas, loaded before the scene is built and unloaded when it is left; the checker images
 * stay loaded for the whole run.
 */
object ResourcesManager {
    /**
     * The object itself, for callers that expect an instance field.
     */
    @JvmField val instance: ResourcesManager = this

    @JvmStatic
    fun getInstance(): ResourcesManager = this

    // The current theme: colours and fonts of every scene
    @JvmField var settings: GameTheme = ThemeColors()

    // Loads and owns the fonts, atlases and textures; GameApp may set its own before init()
    lateinit var assetManager: AssetManager

    // The asset folder the art is read from ("" for the assets root)
    var resDir: String = ""

    // Fonts, set by FontLoader for the current language
    lateinit var bmpFontMain: BitmapFont
    lateinit var bmpFontHighlight: BitmapFont
    lateinit var bmpFontDigits: BitmapFont

    // The skin of the scenes' dialogs, lists and fields; rebuilt when the fonts change
    var skin: Skin? = null

    // One white pixel that every skin drawable tints
    private var whiteTexture: Texture? = null
    private var whiteRegion: TextureRegion? = null

    lateinit var backgroundTexture: Texture
    private var backgroundPath: String? = null

    // Consent and age choice
    lateinit var consentIcOwl: TextureRegion
    lateinit var consentIcArrow: TextureRegion
    lateinit var consentGdpr: TextureRegion

    // Main menu
    lateinit var menuPrefs: TextureRegion
    lateinit var menuCancel: TextureRegion
    lateinit var menuExit: TextureRegion
    lateinit var menuLogo: TextureRegion
    lateinit var menuCartIcon: TextureRegion
    lateinit var menuCartIconAlt: TextureRegion
    lateinit var menuIcUnlock: TextureRegion
    lateinit var menuStarLove: TextureRegion
    lateinit var menuEmailIcon: TextureRegion
    lateinit var classicSwitchOff: TextureRegion
    lateinit var classicSwitchOn: TextureRegion
    lateinit var icXoShare: TextureRegion
    lateinit var icGdpr: TextureRegion

    // Recommended app
    lateinit var closeIconTexture: TextureRegion
    lateinit var recommendTexture: TextureRegion

    // Pre-game
    lateinit var preGameIcArrow: TextureRegion
    lateinit var preGameIcLock: TextureRegion
    lateinit var preGameIcUnlock: TextureRegion
    lateinit var sideSelectBorderLeft: TextureRegion
    lateinit var sideSelectBorderRight: TextureRegion
    lateinit var preGameIcPaySmall: TextureRegion
    lateinit var preGameIcPlay: TextureRegion
    lateinit var preGameIcClose: TextureRegion
    @JvmField val boardThemeTextures: MutableMap<BoardTheme, TextureRegion> = HashMap()

    // Game, how-to and the pause overlay
    lateinit var gameIcBack: TextureRegion
    lateinit var gameArrowPutChecker: TextureRegion
    lateinit var gameIcHalfCircleAd: TextureRegion
    lateinit var gameIcContinue: TextureRegion
    lateinit var gameIcMenu: TextureRegion
    lateinit var gameIcNoAds: TextureRegion
    lateinit var gameIcLeaderboard: TextureRegion
    lateinit var gameIcLeaderboard2: TextureRegion
    lateinit var gameIcShare: TextureRegion
    lateinit var gameSwitchOff: TextureRegion
    lateinit var gameSwitchOn: TextureRegion
    lateinit var gameIcRestart: TextureRegion
    // The board of the chosen size and board theme, with a hole over every cell
    lateinit var gameBoard: TextureRegion
    private var boardPath: String? = null

    // Checkers by PieceColor name
    @JvmField val checkerRegions: MutableMap<String, TextureRegion> = HashMap()

    // Online rooms
    lateinit var onlineRoomsArrow: TextureRegion
    lateinit var onlineRoomsIcBack: TextureRegion
    lateinit var onlineRoomsIcPrefs: TextureRegion
    lateinit var onlineRoomsIcShare: TextureRegion

    // Profile
    lateinit var profileMale: TextureRegion
    lateinit var profileFemale: TextureRegion
    lateinit var profileIcBack: TextureRegion
    lateinit var profileArrow: TextureRegion
    lateinit var profileIcSettings: TextureRegion
    lateinit var profileIcShare: TextureRegion
    lateinit var profileStats: TextureRegion

    // The current rank's image, and the progress frame of each rank by ordinal
    lateinit var rankTexture: TextureRegion
    lateinit var rankProgressRegions: Array<TextureRegion>

    // Rating dialog
    lateinit var rateStarIdle: Array<TextureRegion>
    lateinit var rateStarLove: TextureRegion
    lateinit var rateStarPressed: TextureRegion
    lateinit var rateStarHalf: TextureRegion

    // Contacts dialog
    lateinit var contactsIcClose: TextureRegion
    lateinit var contactsIcEmail: TextureRegion
    lateinit var contactsIcTelegram: TextureRegion

    // Online sign-in dialog
    lateinit var onlineAuthCloseTexture: TextureRegion
    lateinit var onlineAuthIcChecked: TextureRegion
    lateinit var onlineAuthLogo: TextureRegion

    // Shop dialog
    private lateinit var shopIcNoAds: TextureRegion
    private lateinit var shopIcBoard: TextureRegion
    private lateinit var shopIcAllGraphics: TextureRegion
    private lateinit var shopIcHintAndUndo: TextureRegion
    private lateinit var shopIcFullVersion: TextureRegion
    private lateinit var shopIcChecked: TextureRegion
    private lateinit var shopIcEmail: TextureRegion
    private lateinit var shopCloseTexture: TextureRegion

    fun getShopIcNoAds(): TextureRegion = shopIcNoAds
    fun getShopIcBoard(): TextureRegion = shopIcBoard
    fun getShopIcAllGraphics(): TextureRegion = shopIcAllGraphics
    fun getShopIcHintAndUndo(): TextureRegion = shopIcHintAndUndo
    fun getShopIcFullVersion(): TextureRegion = shopIcFullVersion
    fun getShopIcChecked(): TextureRegion = shopIcChecked
    fun getShopIcEmail(): TextureRegion = shopIcEmail
    fun getShopCloseTexture(): TextureRegion = shopCloseTexture

    private const val CONSENT = "atlas/consent.atlas"
    private const val MAIN_MENU = "atlas/menu.atlas"
    private const val RECOMMEND = "atlas/recommend.atlas"
    private const val PRE_GAME = "atlas/pregame.atlas"
    private const val GAME = "atlas/game.atlas"
    private const val CHECKERS = "atlas/checkers.atlas"
    private const val MULTIPLAYER = "atlas/online.atlas"
    private const val PROFILE = "atlas/profile.atlas"
    private const val RANK = "atlas/rank.atlas"
    private const val RATING = "atlas/rate.atlas"
    private const val CONTACTS = "atlas/contacts.atlas"
    private const val ONLINE_AUTH = "atlas/auth.atlas"
    private const val SHOP = "atlas/shop.atlas"
    private const val BACKGROUNDS = "backgrounds/"
    private const val BOARDS = "boards/"

    /**
     * Run once at start, after the settings and the language are loaded: applies the theme,
     * loads the fonts, builds the skin and loads the checkers and the chosen background.
     */
    fun init() {
        AppLog.logDebug("ResourcesManager init")
        settings.applyAll()
        if (!::assetManager.isInitialized) assetManager = AssetManager()
        // Skipped when the main font is already set, so an earlier load is not repeated.
        if (!::bmpFontMain.isInitialized) FontLoader().loadFonts(assetManager)
        // Must come before the skin, because every drawable that solid() makes tints this pixel.
        createWhitePixel()
        // Needs the fonts above; bmpFontMain is read as the skin's font.
        skin = createSkin(settings.COLOR_BGR_DIALOG)
        // Needs the checker sets registered, which GameApp does before calling init.
        loadCheckerSets()
        loadBackground()
    }

    fun dispose() {
        skin = null
        // Must run before assetManager.dispose, which empties the manager; after that, every font
        // would look generated.
        generatedFont()?.dispose()
        retiredFont?.dispose()
        retiredFont = null
        // Frees every atlas, texture and managed font the manager loaded; the regions held in the
        // fields above are unusable after this.
        assetManager.dispose()
        // The white pixel is made by hand, not by the manager, so it is freed here.
        whiteTexture?.dispose()
        whiteTexture = null
        whiteRegion = null
        checkerRegions.clear()
        boardThemeTextures.clear()
        backgroundPath = null
        boardPath = null
    }

    // ── Atlases ─────────────────────────────────────────────

    private fun atlas(name: String): TextureAtlas {
        // Plain concatenation, so a non-empty resDir needs its trailing slash: "hd/" and MAIN_MENU
        // give "hd/atlas/menu.atlas".
        val path = resDir + name
        if (!assetManager.isLoaded(path)) {
            assetManager.load(path, TextureAtlas::class.java)
            // Blocks until this one asset is loaded, so its regions can be read right after.
            assetManager.finishLoadingAsset<TextureAtlas>(path)
        }
        return assetManager.get(path, TextureAtlas::class.java)
    }

    // A single image, for the art that is one per choice (background, board)
    private fun texture(name: String): Texture {
        val path = resDir + name
        if (!assetManager.isLoaded(path)) {
            assetManager.load(path, Texture::class.java)
            assetManager.finishLoadingAsset<Texture>(path)
        }
        return assetManager.get(path, Texture::class.java).apply {
            // Linear filtering smooths the image when it is drawn at a size other than its own.
            setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        }
    }

    private fun unload(name: String) {
        val path = resDir + name
        // Guarded because AssetManager.unload throws for a path it does not hold; with the guard,
        // a second dispose does nothing.
        if (assetManager.isLoaded(path)) assetManager.unload(path)
    }

    // Each lookup is a fresh region, so a scene that flips one leaves the atlas as it was
    private fun TextureAtlas.region(name: String): TextureRegion =
        findRegion(name)?.let { TextureRegion(it) } ?: throw IllegalStateException("No region $name")

    val isConsentLoaded: Boolean get() = assetManager.isLoaded(resDir + CONSENT)
    val isCheckersLoaded: Boolean get() = assetManager.isLoaded(resDir + CHECKERS)

    fun loadConsentAtlas() {
        val atlas = atlas(CONSENT)
        consentIcOwl = atlas.region("consent_ic_owl")
        consentIcArrow = atlas.region("consent_ic_arrow")
        consentGdpr = atlas.region("consent_gdpr")
    }

    fun disposeConsent() = unload(CONSENT)

    fun loadMainMenuAtlas() {
        val atlas = atlas(MAIN_MENU)
        menuPrefs = atlas.region("menu_prefs")
        menuCancel = atlas.region("menu_cancel")
        menuExit = atlas.region("menu_exit")
        menuLogo = atlas.region("menu_logo")
        menuCartIcon = atlas.region("menu_cart_icon")
        menuCartIconAlt = atlas.region("menu_cart_icon_alt")
        menuIcUnlock = atlas.region("menu_ic_unlock")
        menuStarLove = atlas.region("menu_star_love")
        menuEmailIcon = atlas.region("menu_email_icon")
        classicSwitchOff = atlas.region("classic_switch_off")
        classicSwitchOn = atlas.region("classic_switch_on")
        icXoShare = atlas.region("ic_xo_share")
        icGdpr = atlas.region("ic_gdpr")
    }

    fun disposeMainMenu() = unload(MAIN_MENU)

    fun loadRecommendAssets() {
        val atlas = atlas(RECOMMEND)
        closeIconTexture = atlas.region("close_icon")
        recommendTexture = atlas.region("recommend_icon")
    }

    fun disposeRecommend() = unload(RECOMMEND)

    fun loadPreGameAtlas() {
        val atlas = atlas(PRE_GAME)
        preGameIcArrow = atlas.region("pregame_ic_arrow")
        preGameIcLock = atlas.region("pregame_ic_lock")
        preGameIcUnlock = atlas.region("pregame_ic_unlock")
        sideSelectBorderLeft = atlas.region("side_select_border_left")
        sideSelectBorderRight = atlas.region("side_select_border_right")
        preGameIcPaySmall = atlas.region("pregame_ic_pay_small")
        preGameIcPlay = atlas.region("pregame_ic_play")
        preGameIcClose = atlas.region("pregame_ic_close")
        for (theme in BoardTheme.values()) {
            boardThemeTextures[theme] = atlas.region("board_${theme.colorName}")
        }
    }

    fun disposePreGame() {
        // Cleared first, so no region of the unloaded atlas stays reachable through the map.
        boardThemeTextures.clear()
        unload(PRE_GAME)
    }

    fun loadGameAtlas() {
        val atlas = atlas(GAME)
        gameIcBack = atlas.region("game_ic_back")
        gameArrowPutChecker = atlas.region("game_arrow_put_checker")
        gameIcHalfCircleAd = atlas.region("game_ic_half_circle_ad")
        gameIcContinue = atlas.region("game_ic_continue")
        gameIcMenu = atlas.region("game_ic_menu")
        gameIcNoAds = atlas.region("game_ic_no_ads")
        gameIcLeaderboard = atlas.region("game_ic_leaderboard")
        gameIcLeaderboard2 = atlas.region("game_ic_leaderboard2")
        gameIcShare = atlas.region("game_ic_share")
        gameSwitchOff = atlas.region("game_switch_off")
        gameSwitchOn = atlas.region("game_switch_on")
        gameIcRestart = atlas.region("game_ic_restart")
        // A new size or theme replaces the board only at the next loadGameAtlas.
        val path = BOARDS + settings.buildBoardTitle() + ".png"
        // The previous board is unloaded only when it differs; the same path is reused as already
        // loaded.
        if (path != boardPath) boardPath?.let { unload(it) }
        gameBoard = TextureRegion(texture(path))
        boardPath = path
    }

    // The game's own atlas, its board and the rank images its dialogs show
    fun disposeGameAtlases() {
        unload(GAME)
        boardPath?.let { unload(it) }
        // Cleared so the next loadGameAtlas has nothing left to unload.
        boardPath = null
        // The rank atlas is shared with the profile; unloading it here also drops the profile's
        // rank images.
        disposeRankTexture()
    }

    /**
     * Loads the checker of every piece colour and gives each checker set its two markers.
     */
    fun loadCheckerSets() {
        // No scene ever unloads this atlas; only dispose frees the checkers.
        val atlas = atlas(CHECKERS)
        for (color in PieceColor.values()) {
            checkerRegions[color.name] = atlas.region("checker_${color.name}")
        }
        for (set in GameSettings.getCheckerSets()) {
            // The markers are the same region objects as in checkerRegions, not copies.
            set.primaryMarker = checkerRegions[set.xColor.name]
            set.secondaryMarker = checkerRegions[set.oColor.name]
        }
    }

    fun loadMultiplayerAtlas() {
        val atlas = atlas(MULTIPLAYER)
        onlineRoomsArrow = atlas.region("online_rooms_arrow")
        onlineRoomsIcBack = atlas.region("online_rooms_ic_back")
        onlineRoomsIcPrefs = atlas.region("online_rooms_ic_prefs")
        onlineRoomsIcShare = atlas.region("online_rooms_ic_share")
    }

    fun disposeMultiplayer() = unload(MULTIPLAYER)

    fun loadProfileAtlas() {
        val atlas = atlas(PROFILE)
        profileMale = atlas.region("profile_male")
        profileFemale = atlas.region("profile_female")
        profileIcBack = atlas.region("profile_ic_back")
        profileArrow = atlas.region("profile_arrow")
        profileIcSettings = atlas.region("profile_ic_settings")
        profileIcShare = atlas.region("profile_ic_share")
        profileStats = atlas.region("profile_stats")
        loadRankTexture()
    }

    fun disposeProfile() {
        unload(PROFILE)
        disposeRankTexture()
    }

    /**
     * The image of the player's current rank (SPIRIT while there is none) and the progress frames
     * of all ranks.
     */
    fun loadRankTexture() {
        val atlas = atlas(RANK)
        val rank = PlayerProfile.getInstance().rank ?: PlayerProfile.Rank.SPIRIT
        rankTexture = atlas.region("rank_${rank.name.lowercase()}")
        // One frame per rank, named by ordinal: rank_progress_0 for the first rank, and so on.
        rankProgressRegions = Array(PlayerProfile.Rank.values().size) { atlas.region("rank_progress_$it") }
    }

    fun disposeRankTexture() = unload(RANK)

    fun loadRatingDialogAtlas() {
        val atlas = atlas(RATING)
        // Five idle stars, named rate_star_idle_1 to rate_star_idle_5.
        rateStarIdle = Array(5) { atlas.region("rate_star_idle_${it + 1}") }
        rateStarLove = atlas.region("rate_star_love")
        rateStarPressed = atlas.region("rate_star_pressed")
        rateStarHalf = atlas.region("rate_star_half")
    }

    fun disposeRatingDialog() = unload(RATING)

    fun loadContactsAtlas() {
        val atlas = atlas(CONTACTS)
        contactsIcClose = atlas.region("contacts_ic_close")
        contactsIcEmail = atlas.region("contacts_ic_email")
        contactsIcTelegram = atlas.region("contacts_ic_telegram")
    }

    fun disposeContacts() = unload(CONTACTS)

    fun loadOnlineAuthAtlas() {
        val atlas = atlas(ONLINE_AUTH)
        onlineAuthCloseTexture = atlas.region("online_auth_close")
        onlineAuthIcChecked = atlas.region("online_auth_ic_checked")
        onlineAuthLogo = atlas.region("online_auth_logo")
    }

    fun disposeOnlineAuth() = unload(ONLINE_AUTH)

    fun loadShopDialogAtlas() {
        val atlas = atlas(SHOP)
        shopIcNoAds = atlas.region("shop_ic_no_ads")
        shopIcBoard = atlas.region("shop_ic_board")
        shopIcAllGraphics = atlas.region("shop_ic_all_graphics")
        shopIcHintAndUndo = atlas.region("shop_ic_hint_and_undo")
        shopIcFullVersion = atlas.region("shop_ic_full_version")
        shopIcChecked = atlas.region("shop_ic_checked")
        shopIcEmail = atlas.region("shop_ic_email")
        shopCloseTexture = atlas.region("shop_close")
    }

    fun disposeShopDialog() = unload(SHOP)

    /**
     * Loads the background the settings point at, in place of the one loaded before. An index
     * past the theme's list (the recommend scene asks for one more) gets its last background.
     */
    fun loadBackground() {
        val images = settings.getBackgroundImages()
        // Clamped both ways: with 4 images, index 4 gives images[3] and -1 gives images[0]. An
        // empty list makes coerceIn throw.
        val path = BACKGROUNDS + images[GameSettings.backgroundIndex.coerceIn(0, images.size - 1)]
        // When the path is the same as now, the image is kept and nothing is unloaded or reloaded.
        if (path == backgroundPath) return
        // The old image is unloaded before the new one loads, so only one background is held.
        backgroundPath?.let { unload(it) }
        backgroundTexture = texture(path)
        backgroundPath = path
    }

    // ── Fonts ───────────────────────────────────────────────

    /**
     * Loads the fonts of the newly chosen language and builds the skin again on them. The fonts
     * of the language before stay loaded, since the scene still draws with them until it has
     * restyled its widgets; a generated one is disposed at the next change.
     */
    fun reloadOnLanguageChange() {
        // Frees the font set aside at the previous change.
        retiredFont?.dispose()
        // The current generated font is kept alive until the next change; a managed one is left to
        // the asset manager.
        retiredFont = generatedFont()
        // Replaces the font fields with the new language's fonts.
        FontLoader().loadFonts(assetManager)
        skin = createSkin(settings.COLOR_BGR_DIALOG)
    }

    private var retiredFont: BitmapFont? = null

    // The FreeType font of the right-to-left languages is the only one the asset manager does not own
    private fun generatedFont(): BitmapFont? =
        if (::bmpFontMain.isInitialized && !assetManager.containsAsset(bmpFontMain)) bmpFontMain else null

    // ── Skins ───────────────────────────────────────────────

    private fun createWhitePixel() {
        val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pixmap.setColor(Color.WHITE)
        pixmap.fill()
        val texture = Texture(pixmap)
        // The texture has copied the pixels, so the pixmap can be freed.
        pixmap.dispose()
        whiteTexture = texture
        whiteRegion = TextureRegion(texture)
    }

    /**
     * A plain drawable in the given "#RRGGBB" colour; null before the resources are initialised.
     */
    fun colorDrawable(hex: String): Drawable? = whiteRegion?.let { solid(Color.valueOf(hex)) }

    private fun solid(color: Color, minSize: Float = 0f): Drawable =
        TextureRegionDrawable(whiteRegion).tint(color).apply {
            if (minSize > 0f) {
                minWidth = minSize
                minHeight = minSize
            }
        }

    // The skins of the dialogs: their panels differ, the rest is the same
    fun createDefaultSkin(): Skin = createSkin(settings.COLOR_BGR_DIALOG)

    fun createBlackSkin(): Skin = createSkin("#000000")

    /**
     * The panel is at 75% opacity, so the scene shows through.
     */
    fun createDimSkin(): Skin = createSkin("#000000", panelAlpha = 0.75f)

    fun createPlainSkin(): Skin = createSkin(settings.COLOR_BGR_DIALOG_BTN_BGR)

    /**
     * A skin of the styles the scenes look up: the "default" label, text button, window, scroll
     * pane, list, select box, text field and check box, and the "dialog" window, which also dims
     * the stage behind it. The fonts are the current ones; they are not the skin's to dispose.
     */
    private fun createSkin(panelHex: String, panelAlpha: Float = 1f): Skin {
        val theme = settings
        val font = bmpFontMain
        val text = Color.valueOf(theme.textColorPrimary)
        val pressedText = Color.valueOf(theme.textColorPressed)
        // Color.valueOf gives a new Color, so setting alpha here changes no shared colour.
        val panel = Color.valueOf(panelHex).apply { a = panelAlpha }
        val button = Color.valueOf(theme.buttonColor)
        val buttonDown = Color.valueOf(theme.colorButtonDark)
        val field = Color.valueOf(theme.colorListBackground)
        val selection = Color.valueOf(theme.COLOR_DIALOG_UNLOCK_BGR_WATCH)

        val skin = Skin()
        skin.add("white", whiteRegion, TextureRegion::class.java)

        // Each style gets its own Color copy, so changing one style's colour leaves the rest
        // alone.
        skin.add("default", Label.LabelStyle(font, Color(text)))

        skin.add("default", TextButton.TextButtonStyle().apply {
            up = solid(button)
            down = solid(buttonDown)
            checked = solid(buttonDown)
            disabled = solid(Color.valueOf(theme.COLOR_GAME_BACK))
            this.font = font
            fontColor = Color(text)
            downFontColor = Color(pressedText)
            disabledFontColor = Color.valueOf(theme.COLOR_NEUTRAL)
        })

        skin.add("default", Window.WindowStyle(font, Color(text), solid(panel)))
        skin.add("dialog", Window.WindowStyle(font, Color(text), solid(panel)).apply {
            stageBackground = solid(Color(0f, 0f, 0f, 0.5f))
        })

        val scrollStyle = ScrollPane.ScrollPaneStyle().apply {
            // Without the minimum, the knob would be only the white pixel's 1 px.
            vScrollKnob = solid(Color.valueOf(theme.COLOR_GAME_BACK)).apply { minWidth = 6f }
            hScrollKnob = solid(Color.valueOf(theme.COLOR_GAME_BACK)).apply { minHeight = 6f }
        }
        skin.add("default", scrollStyle)

        // The selected item uses the pressed text colour, and the others use the normal one.
        val listStyle = UiList.ListStyle(font, Color(pressedText), Color(text), solid(selection)).apply {
            background = solid(field)
        }
        skin.add("default", listStyle)

        skin.add("default", SelectBox.SelectBoxStyle(font, Color(text), solid(button), scrollStyle, listStyle).apply {
            backgroundOver = solid(buttonDown)
            backgroundOpen = solid(buttonDown)
        })

        // The cursor is 2 px wide in the text colour; the selection and background follow.
        skin.add("default", TextField.TextFieldStyle(font, Color(text), solid(text).apply { minWidth = 2f },
            solid(selection), solid(field)))

        // The off and on boxes are 32 by 32 px, in the back and success colours.
        skin.add("default", CheckBox.CheckBoxStyle(
            solid(Color.valueOf(theme.COLOR_GAME_BACK), 32f),
            solid(Color.valueOf(theme.colorSuccess), 32f),
            font, Color(text)))
        return skin
    }
}
