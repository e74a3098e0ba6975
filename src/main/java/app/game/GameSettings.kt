package app.game

import app.achievements.PlayerProfile
import app.ads.PremiumCheck
import app.ads.ResourcesManager
import app.ads.ServiceManager
import app.checker.ColorPair
import board.BoardSize
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.veldenix.shared.corebridge.Gender
import settings.GameSetup

/**
 * The game's settings and the state of the current session.
 *
 * Settings are kept in libGDX Preferences from loadSettings() on (GameApp.create). Before that
 * (AndroidLauncher.onCreate, libGDX not yet running) values are only held in memory. Every setter
 * of a setting stores all settings; saveSettings() does the same for values changed directly.
 *
 * Several members are named after something else than what their callers use them for; the
 * comments say what they hold.
 */
object GameSettings {
    /**
     * The file the settings live under. Under another name the stored settings would no longer be
     * found.
     */
    private const val PREFS_NAME = "com.veldenix.connect4fourinarowfourinaline.settings"

    /**
     * These names are the stored keys. Renaming one drops the value saved under the old key.
     */
    private const val KEY_LAUNCH_COUNT = "launchCount"
    private const val KEY_AGE = "age"
    private const val KEY_GENDER = "gender"
    private const val KEY_CONSENT = "consentStatus"
    private const val KEY_SIGN_IN_DECLINED = "signInDeclined"
    private const val KEY_USERNAME = "username"
    private const val KEY_PARENTAL_GATE = "parentalGateShown"
    private const val KEY_BOARD_SIZE = "boardSize"
    private const val KEY_DIFFICULTY = "difficulty"
    private const val KEY_FIRST_STEP = "firstStep"
    private const val KEY_SIDE = "side"
    private const val KEY_CHECKER_SET = "checkerSet"
    private const val KEY_UNLOCKED_SETS = "unlockedCheckerSets"
    private const val KEY_BOARD_THEME = "boardTheme"
    private const val KEY_BACKGROUND = "background"
    private const val KEY_AUTO_START = "autoStartRound"
    private const val KEY_ONE_TOUCH = "oneTouchPutChecker"
    private const val KEY_FIRST_HOW_TO = "showFirstHowTo"
    private const val KEY_LAST_UNLOCKED_BOARD = "lastUnlockedBoard"
    private const val KEY_ADS_DISABLED_TIME = "adsDisabledTimeMillis"
    private const val KEY_RATE_ENABLED = "rateMeDialogEnabled"
    private const val KEY_DECLINED_PRE_GAME = "countDeclinedRatePreGame"
    private const val KEY_DECLINED_IN_GAME = "countDeclinedRateInGame"
    private const val KEY_DECLINED_ONLINE = "countDeclinedRateOnline"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_SOUND = "soundOn"
    private const val KEY_MUSIC = "musicOn"

    /**
     * Age from which personal data may be consented to (GDPR art. 8).
     */
    private const val CONSENT_AGE = 16

    /**
     * How long ads stay off after the rewarded "no ads" video.
     */
    private const val AD_FREE_PERIOD_MILLIS = 60 * 60 * 1000L


    /**
     * Once the declines in one place reach this, prompts stop there for good.
     */
    private const val MAX_RATE_DECLINES = 3
    /**
     * The launch count includes this run, so a pre-game prompt never comes on the very first
     * launch.
     */
    private const val RATE_MIN_LAUNCHES = 2
    private const val RATE_MIN_WINS = 3
    private const val RATE_MIN_ROUNDS = 5

    /**
     * Countries where the GDPR (EEA, United Kingdom, Switzerland) asks for consent.
     */
    private val GDPR_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
        "GB", "CH"
    )

    /**
     * Null until loadSettings has read everything. saveSettings writes nothing while it is null.
     */
    private var prefs: Preferences? = null

    /**
     * Where the settings are stored (the online play counts are kept there too).
     */
    val preferences: Preferences
        get() = prefs ?: Gdx.app.getPreferences(PREFS_NAME)

    /**
     * Both give this same object, for Java callers.
     */
    @JvmStatic
    fun getInstance(): GameSettings = this

    @JvmField
    val instance: GameSettings = this

    // ---------------------------------------------------------------------------------------------
    // Profile and consent
    // ---------------------------------------------------------------------------------------------

    private var launchCount = 0

    /**
     * 0 means no age chosen. isUnderConsentAge stays false then, since it counts only 1 to 15.
     */
    private var currentAge = 0

    /**
     * The player's age; 0 until chosen.
     */
    val age: Int
        /**
         * Named so the property's getter does not clash with getAge() on the JVM.
         */
        @JvmName("ageValue") get() = currentAge

    fun getAge(): Int = currentAge

    fun setAge(age: Int) {
        currentAge = age
        saveSettings()
    }

    var gender: Gender = Gender.UNKNOWN
        set(value) {
            field = value
            saveSettings()
        }

    /**
     * The lowest age offered in the age lists.
     */
    @JvmField
    val minAge: Int = 5

    private var consentStatus: ConsentState = ConsentState.UNKNOWN

    fun setConsentStatus(consentState: ConsentState) {
        consentStatus = consentState
        saveSettings()
    }

    /**
     * The player agreed to the consent.
     */
    fun isUserAgreedFlag(): Boolean = consentStatus == ConsentState.AGREED

    /**
     * The player is in a country where the GDPR applies (an unknown country counts as one).
     */
    val isUserFromGdprFlag: Boolean
        get() = Lang.countryIso.let { it == null || it in GDPR_COUNTRIES }

    /**
     * The player is under the consent age.
     */
    val isUnderConsentAge: Boolean
        get() = currentAge in 1 until CONSENT_AGE

    /**
     * Whether consent must be asked for here: the player is in a GDPR country.
     */
    fun detectRegion(): Boolean = isUserFromGdprFlag

    /**
     * The build flavour the app was started with (GameApp's first argument).
     */
    var productFlavor: String = "current"

    /**
     * The app's build number (the manifest's versionCode), compared with the latest one the
     * multiplayer server knows.
     */
    var buildNumber: Int = 1

    private var parentalGateShown = false

    fun isParentalGateShown(): Boolean = parentalGateShown

    /**
     * For the platform side, once the parental gate has been passed.
     */
    fun setParentalGateShown(shown: Boolean) {
        parentalGateShown = shown
        saveSettings()
    }

    /**
     * What resetFreeLimits restores hintsFreeLeft to. Neither value is stored.
     */
    private var hintsFreeLimit = 0
    private var hintsFreeLeft = 0

    /**
     * The number of free hints a session starts with.
     */
    fun setHintsFreeLeftValue(value: Int) {
        // Both are set, so the session starts with the whole allowance.
        hintsFreeLimit = value
        hintsFreeLeft = value
    }

    private var strongModeration = false

    /**
     * Called on each remote general config: restores the free allowance and notes whether strong
     * moderation is asked for.
     */
    fun resetFreeLimits(isStrongModeration: Boolean) {
        strongModeration = isStrongModeration
        hintsFreeLeft = hintsFreeLimit
    }

    /**
     * The language the player chose; null until one is chosen.
     */
    var language: Lang.Language? = null
        set(value) {
            field = value
            saveSettings()
        }

    var isSoundOn: Boolean = true
        set(value) {
            field = value
            saveSettings()
        }

    var isMusicOn: Boolean = true
        set(value) {
            field = value
            saveSettings()
        }

    // ---------------------------------------------------------------------------------------------
    // Sign-in and user
    // ---------------------------------------------------------------------------------------------

    /**
     * What the player last left the game for; null when nothing.
     */
    var lastAction: LastAction? = null
        /**
         * Java sees this setter as putLastAction, because setLastAction below would clash with it.
         */
        @JvmName("putLastAction") set

    /**
     * Not stored: lastAction lasts for this run only.
     */
    fun setLastAction(lastAction: LastAction?) {
        this.lastAction = lastAction
    }

    private var signInDeclined = false

    fun setSignInDeclined(declined: Boolean) {
        signInDeclined = declined
        saveSettings()
    }

    /**
     * Whether signing in to Play Games may be tried: the player has not cancelled it.
     */
    fun isSignInAllowed(): Boolean = !signInDeclined

    /**
     * Empty means no name set. The stored value stays empty, and only getUsername puts in the
     * localized "user".
     */
    private var username = ""

    /**
     * The player's name; the localized "user" until one is set.
     */
    fun getUsername(): String = username.ifEmpty { Lang.getString("user") }

    fun setUsernameFlag(name: String) {
        username = name
        saveSettings()
    }

    /**
     * The name from Play Games sign-in, which becomes the username.
     */
    fun setUsernameValue(name: String) {
        setUsernameFlag(name)
    }

    // ---------------------------------------------------------------------------------------------
    // Game set-up
    // ---------------------------------------------------------------------------------------------

    private var currentBoardSize: BoardSize = BoardSize.defaultBoard()

    val boardSize: BoardSize
        /**
         * Named apart from getBoardSize() for the same JVM clash as ageValue.
         */
        @JvmName("boardSizeValue") get() = currentBoardSize

    fun getBoardSize(): BoardSize = currentBoardSize

    fun setBoardSize(boardSize: BoardSize) {
        currentBoardSize = boardSize
        saveSettings()
    }

    var difficulty: Difficulty = Difficulty.EASY
        set(value) {
            field = value
            saveSettings()
        }

    /**
     * Steps through the three computer levels, wrapping at either end.
     */
    fun cycleDifficulty(next: Boolean) {
        // Only these three levels take part, and any other difficulty goes to EASY. Adding size -
        // 1 steps back without going below zero: back from EASY is (0 + 2) % 3 = 2, EXPERT, and
        // forward from EXPERT is (2 + 1) % 3 = 0, EASY.
        val levels = arrayOf(Difficulty.EASY, Difficulty.MEDIUM, Difficulty.EXPERT)
        val index = levels.indexOf(difficulty)
        difficulty = if (index < 0) Difficulty.EASY else levels[(index + if (next) 1 else levels.size - 1) % levels.size]
    }

    private var firstStep: Mark = Mark.X

    /**
     * Who opens a game: X, O, or XO (by turns).
     */
    fun getFirstStep(): Mark = firstStep

    fun setFirstStep(mark: Mark) {
        firstStep = mark
        saveSettings()
    }

    fun cycleFirstStep(next: Boolean) {
        // Steps through every Mark in declaration order, wrapping as cycleDifficulty does.
        val marks = Mark.values()
        setFirstStep(marks[(firstStep.ordinal + if (next) 1 else marks.size - 1) % marks.size])
    }

    private var side: PlayerSide = PlayerSide.CROSS

    fun getSide(): PlayerSide = side

    fun setSide(side: PlayerSide) {
        this.side = side
        saveSettings()
    }

    /**
     * Not stored; the mode holds for this run only.
     */
    var playerMode: PlayerMode = PlayerMode.ONE_PLAYER

    fun setPlayerModeValue(mode: PlayerMode) {
        playerMode = mode
    }

    /**
     * The checker sets (registered by GameRegistry.registerGames) in id order; all are unlocked
     * once all sets are bought, one by one by a rewarded video (unlockCheckerSet).
     */
    fun getCheckerSets(): List<ColorPair> {
        // The first call fills the color map when nothing has registered it yet.
        if (GameSetup.colorMap().isEmpty()) {
            GameRegistry.registerGames()
        }
        // A set's size is the id it is stored and compared by.
        val sets = GameSetup.colorMap().values.sortedBy { it.size }
        // This only unlocks: a set once marked unlocked is never locked again here.
        sets.forEach { if (PremiumCheck.areXoSetsUnlocked() || it.size in unlockedSetIds) it.isLocked = false }
        return sets
    }

    /**
     * Only grows; loadSettings adds the stored ids to it.
     */
    private val unlockedSetIds = HashSet<Int>()

    /**
     * Unlocks the current set for good (its rewarded video was watched).
     */
    fun unlockCheckerSet() {
        // Adds the selected set's id, so that set must be selected before this is called.
        unlockedSetIds.add(checkerSetId)
        saveSettings()
    }

    val unlockedCheckerSets: Map<String, ColorPair>
        get() {
            // Called for its side effect: it registers the sets and clears isLocked before the
            // filter reads it.
            getCheckerSets()
            return GameSetup.colorMap().filterValues { !it.isLocked }
        }

    private var checkerSetId = 0

    val checkerSet: ColorPair
        @JvmName("checkerSetValue") get() {
            val sets = getCheckerSets()
            // A stored id that matches no set falls back to the first set. With no sets at all,
            // first() throws.
            return sets.firstOrNull { it.size == checkerSetId } ?: sets.first()
        }

    fun getCheckerSet(): ColorPair = checkerSet

    fun setCheckerSet(checkerSet: ColorPair) {
        checkerSetId = checkerSet.size
        saveSettings()
    }

    var boardTheme: BoardTheme = BoardTheme.BOARD_CLASSIC_BLUE
        set(value) {
            field = value
            saveSettings()
        }

    var backgroundIndex: Int = 0
        set(value) {
            field = value
            saveSettings()
        }

    // the theme's background images
    private val backgroundCount get() = ResourcesManager.settings.getBackgroundImages().size

    fun incrementBackground() {
        // With no background images, the modulo divides by zero and throws.
        backgroundIndex = (backgroundIndex + 1) % backgroundCount
    }

    fun decrementBackground() {
        // Adding count - 1 instead of subtracting 1 keeps the index non-negative: with 4 images, 0
        // goes to 3.
        backgroundIndex = (backgroundIndex + backgroundCount - 1) % backgroundCount
    }

    /**
     * Pieces in a row that win.
     */
    val winLength: Int = 4

    /**
     * A full-screen ad comes every this many rounds (remote general config).
     */
    fun getFullScreenAdRoundCycle(): Int =
        ServiceManager.getInstance().generalConfigManager.generalConfig.showFullScreenAdDuringGameRoundCycle

    /**
     * The next round starts by itself (pause dialog switch).
     */
    var isAutoStartRound: Boolean = false
        /**
         * Java sees this setter as putAutoStartRound.
         */
        @JvmName("putAutoStartRound") set(value) {
            field = value
            saveSettings()
        }

    private var onlineSupported = true

    /**
     * Whether this device's Android version may play online; set at every start.
     */
    fun setOnlineSupported(allowed: Boolean) {
        onlineSupported = allowed
    }

    fun isOnlineSupported(): Boolean = onlineSupported

    /**
     * A touch on the board drops the checker only into the column it stands over; off, a touch on
     * any column drops it there.
     */
    var isOneTouchPutChecker: Boolean = false

    private var lastRoundWon = false

    /**
     * The player won the last round.
     */
    fun setLastRoundWon(won: Boolean) {
        lastRoundWon = won
    }

    fun isLastRoundWon(): Boolean = lastRoundWon

    private var showFirstHowTo = true

    fun isShowFirstHowTo(): Boolean = showFirstHowTo

    fun setShowFirstHowTo(show: Boolean) {
        showFirstHowTo = show
        saveSettings()
    }

    // ---------------------------------------------------------------------------------------------
    // Board unlocks
    // ---------------------------------------------------------------------------------------------

    private var lastUnlockedGameBoard: BoardSize = BoardSize.defaultBoard()

    /**
     * The largest board unlocked so far (every board once all boards are bought).
     */
    fun getLastUnlockedGameBoard(): BoardSize =
        if (PremiumCheck.areBoardsUnlocked()) BoardSize.largestBoard() else lastUnlockedGameBoard

    /**
     * Compares by ordinal: a board is available when it is declared no later than the last
     * unlocked one.
     */
    fun getAvailableBoards(): List<BoardSize> =
        BoardSize.playableBoards().filter { it.ordinal <= getLastUnlockedGameBoard().ordinal }

    /**
     * The board an unlock opens next; null when every board is open.
     */
    fun getNextUnlockableBoard(): BoardSize? {
        val last = getLastUnlockedGameBoard()
        return if (last == BoardSize.largestBoard()) null else last.next(false)
    }

    /**
     * After an unlock: the next board becomes unlocked.
     */
    fun resetLastUnlockedBoard() {
        // When every board is open, the last unlocked board stays as it is.
        lastUnlockedGameBoard = getNextUnlockableBoard() ?: getLastUnlockedGameBoard()
        saveSettings()
    }

    /**
     * Raises the last unlocked board to the given one; never lowers it.
     */
    fun setUpdatedLastUnlockedBoard(boardSize: BoardSize) {
        // The board must be strictly greater by ordinal, so an equal or smaller board changes and
        // stores nothing.
        if (boardSize.ordinal > lastUnlockedGameBoard.ordinal) {
            lastUnlockedGameBoard = boardSize
            saveSettings()
        }
    }

    /**
     * Raises the last unlocked board to what the player's rank allows.
     */
    fun defineLastUnlockedBoard() {
        setUpdatedLastUnlockedBoard(PlayerProfile.getInstance().getRankBoard())
    }

    // ---------------------------------------------------------------------------------------------
    // Online session
    // ---------------------------------------------------------------------------------------------

    /**
     * I created the online room (and so I am its host).
     */
    var isMeCreatedRoom: Boolean = false

    /**
     * The room key, opponent and room board are kept for this run only and never stored.
     */
    private var roomKey: String? = null

    /**
     * The server key of the room I created; null when none.
     */
    fun getMyRoomKey(): String? = roomKey

    fun setMyRoomKey(key: String?) {
        roomKey = key
    }

    private var opponentName: String? = null

    fun setOpponentName(name: String) {
        opponentName = name
    }

    private var roomBoard: BoardSize? = null

    /**
     * The board of the online room being created or joined.
     */
    fun getRoomBoard(): BoardSize? = roomBoard

    fun setRoomBoard(boardSize: BoardSize?) {
        roomBoard = boardSize
    }

    /**
     * Rounds of the online game.
     */
    var onlineRounds: Int = 3

    /**
     * Seconds per turn in the online game.
     */
    var onlineTurnTimeout: Int = 30

    /**
     * When the rewarded "no ads" video was watched (ms); ads stay off for a while after it.
     */
    @JvmField
    var adsDisabledTimeMillis: Long = 0

    fun getAdsDisabledTimeMillis(): Long = adsDisabledTimeMillis

    fun setAdsDisabledTimeMillis(millis: Long) {
        adsDisabledTimeMillis = millis
        saveSettings()
    }

    /**
     * Ads stay off for one hour from the stored time: watched at T, they are still off at T + 59
     * min and on again at T + 60 min. A stored time later than now gives a negative difference and
     * counts as over.
     */
    fun isAdFreePeriod(): Boolean =
        System.currentTimeMillis() - adsDisabledTimeMillis in 0 until AD_FREE_PERIOD_MILLIS

    // ---------------------------------------------------------------------------------------------
    // Rating and recommendation
    // ---------------------------------------------------------------------------------------------

    private var rateMeEnabled = true
    private var ratePromptedThisSession = false

    /**
     * No setter stores this; a change is stored by the next saveSettings.
     */
    @JvmField
    var countDeclinedRatePreGame: Int = 0

    var countDeclinedRateInGame: Int = 0
        set(value) {
            field = value
            saveSettings()
        }

    private var countDeclinedRateOnline = 0

    /**
     * The player rated (or gave a low rating): never ask again.
     */
    fun disableRateMeDialog() {
        rateMeEnabled = false
        saveSettings()
    }

    fun incrementDeclinedInGame() {
        // This goes through the property's setter, so each increment is stored.
        countDeclinedRateInGame++
    }

    fun incrementDeclinedInOnline() {
        countDeclinedRateOnline++
        saveSettings()
    }

    /**
     * At most one rate prompt per session, none once rating is off or after too many declines
     * in that place.
     */
    private fun takeRatePrompt(declines: Int): Boolean {
        // The session flag is set as soon as a prompt is granted, whatever the player answers. So
        // one prompt in any place uses up the session's only prompt.
        if (!rateMeEnabled || ratePromptedThisSession || declines >= MAX_RATE_DECLINES) {
            return false
        }
        ratePromptedThisSession = true
        return true
    }

    /**
     * scores: the player's wins, ties, the computer's wins. Asked after a won round, once the
     * player leads with a multiple of three wins.
     */
    fun isShowRateMeDialogInGame(scores: IntArray): Boolean =
        scores[0] >= RATE_MIN_WINS && scores[0] % RATE_MIN_WINS == 0 && scores[0] > scores[2] &&
            takeRatePrompt(countDeclinedRateInGame)

    /**
     * Limited by the in-game decline count, like isShowRateMeDialogInGame.
     */
    fun isShowRateMeDialogInMultiplayerGame(roundsPlayed: Int): Boolean =
        roundsPlayed >= RATE_MIN_ROUNDS && takeRatePrompt(countDeclinedRateInGame)

    fun isShowRateMeDialogInOnlineGame(): Boolean = takeRatePrompt(countDeclinedRateOnline)

    fun isShowRateMeDialogInPreGame(): Boolean =
        launchCount >= RATE_MIN_LAUNCHES && takeRatePrompt(countDeclinedRatePreGame)

    private var showRecommendApp = false

    /**
     * Whether the recommended app is offered on exit (remote config).
     */
    fun isShowRecommendApp(): Boolean = showRecommendApp

    fun setShowRecommendFlag(show: Boolean) {
        showRecommendApp = show
    }

    // ---------------------------------------------------------------------------------------------
    // Storage
    // ---------------------------------------------------------------------------------------------

    /**
     * Reads the stored settings (needs libGDX running). The first call of a run counts a launch.
     */
    @Synchronized
    fun loadSettings() {
        // Read before prefs is cleared, so on a later call this is the same Preferences again.
        val stored = preferences
        // Only the first call of a run finds prefs null, so only that call adds a launch.
        val firstLoad = prefs == null
        // The setters below call saveSettings, which writes nothing while prefs is null. This
        // keeps stored values from being overwritten with defaults before all of them are read.
        prefs = null
        launchCount = stored.getInteger(KEY_LAUNCH_COUNT, 0) + if (firstLoad) 1 else 0
        currentAge = stored.getInteger(KEY_AGE, currentAge)
        gender = stored.getEnum(KEY_GENDER, gender)
        // Stored by name; an empty or unknown name keeps the current language.
        language = Lang.Language.values().firstOrNull { it.name == stored.getString(KEY_LANGUAGE, "") } ?: language
        isSoundOn = stored.getBoolean(KEY_SOUND, isSoundOn)
        isMusicOn = stored.getBoolean(KEY_MUSIC, isMusicOn)
        consentStatus = stored.getEnum(KEY_CONSENT, consentStatus)
        signInDeclined = stored.getBoolean(KEY_SIGN_IN_DECLINED, signInDeclined)
        username = stored.getString(KEY_USERNAME, username)
        parentalGateShown = stored.getBoolean(KEY_PARENTAL_GATE, parentalGateShown)
        currentBoardSize = stored.getEnum(KEY_BOARD_SIZE, currentBoardSize)
        difficulty = stored.getEnum(KEY_DIFFICULTY, difficulty)
        firstStep = stored.getEnum(KEY_FIRST_STEP, firstStep)
        side = stored.getEnum(KEY_SIDE, side)
        checkerSetId = stored.getInteger(KEY_CHECKER_SET, checkerSetId)
        // An empty string splits into one empty part, which toIntOrNull skips. The ids are added
        // to those already held, not replacing them.
        stored.getString(KEY_UNLOCKED_SETS, "").split(',').mapNotNullTo(unlockedSetIds) { it.toIntOrNull() }
        boardTheme = stored.getEnum(KEY_BOARD_THEME, boardTheme)
        backgroundIndex = stored.getInteger(KEY_BACKGROUND, backgroundIndex)
        isAutoStartRound = stored.getBoolean(KEY_AUTO_START, isAutoStartRound)
        isOneTouchPutChecker = stored.getBoolean(KEY_ONE_TOUCH, isOneTouchPutChecker)
        showFirstHowTo = stored.getBoolean(KEY_FIRST_HOW_TO, showFirstHowTo)
        lastUnlockedGameBoard = stored.getEnum(KEY_LAST_UNLOCKED_BOARD, lastUnlockedGameBoard)
        adsDisabledTimeMillis = stored.getLong(KEY_ADS_DISABLED_TIME, adsDisabledTimeMillis)
        rateMeEnabled = stored.getBoolean(KEY_RATE_ENABLED, rateMeEnabled)
        countDeclinedRatePreGame = stored.getInteger(KEY_DECLINED_PRE_GAME, countDeclinedRatePreGame)
        countDeclinedRateInGame = stored.getInteger(KEY_DECLINED_IN_GAME, countDeclinedRateInGame)
        countDeclinedRateOnline = stored.getInteger(KEY_DECLINED_ONLINE, countDeclinedRateOnline)
        // Read while prefs is still null, from the same Preferences as the rest.
        PremiumCheck.load(stored)
        ServiceManager.getInstance().netLimitsManager.loadFromSettings(stored)
        // Set only after every value is read, which lets saveSettings write again.
        prefs = stored
        // Writes back at once, so the raised launch count and defaults for missing keys are
        // stored.
        saveSettings()
    }

    /**
     * Stores every setting; does nothing before loadSettings().
     */
    @Synchronized
    fun saveSettings() {
        val stored = prefs ?: return
        stored.putInteger(KEY_LAUNCH_COUNT, launchCount)
        stored.putInteger(KEY_AGE, currentAge)
        stored.putString(KEY_GENDER, gender.name)
        stored.putString(KEY_LANGUAGE, language?.name ?: "")
        stored.putBoolean(KEY_SOUND, isSoundOn)
        stored.putBoolean(KEY_MUSIC, isMusicOn)
        stored.putString(KEY_CONSENT, consentStatus.name)
        stored.putBoolean(KEY_SIGN_IN_DECLINED, signInDeclined)
        stored.putString(KEY_USERNAME, username)
        stored.putBoolean(KEY_PARENTAL_GATE, parentalGateShown)
        stored.putString(KEY_BOARD_SIZE, currentBoardSize.name)
        stored.putString(KEY_DIFFICULTY, difficulty.name)
        stored.putString(KEY_FIRST_STEP, firstStep.name)
        stored.putString(KEY_SIDE, side.name)
        stored.putInteger(KEY_CHECKER_SET, checkerSetId)
        // Comma-separated ids, the form loadSettings splits again.
        stored.putString(KEY_UNLOCKED_SETS, unlockedSetIds.joinToString(","))
        stored.putString(KEY_BOARD_THEME, boardTheme.name)
        stored.putInteger(KEY_BACKGROUND, backgroundIndex)
        stored.putBoolean(KEY_AUTO_START, isAutoStartRound)
        stored.putBoolean(KEY_ONE_TOUCH, isOneTouchPutChecker)
        stored.putBoolean(KEY_FIRST_HOW_TO, showFirstHowTo)
        stored.putString(KEY_LAST_UNLOCKED_BOARD, lastUnlockedGameBoard.name)
        stored.putLong(KEY_ADS_DISABLED_TIME, adsDisabledTimeMillis)
        stored.putBoolean(KEY_RATE_ENABLED, rateMeEnabled)
        stored.putInteger(KEY_DECLINED_PRE_GAME, countDeclinedRatePreGame)
        stored.putInteger(KEY_DECLINED_IN_GAME, countDeclinedRateInGame)
        stored.putInteger(KEY_DECLINED_ONLINE, countDeclinedRateOnline)
        PremiumCheck.save(stored)
        ServiceManager.getInstance().netLimitsManager.saveSettings(stored)
        // The put calls change only the values held in memory; flush writes them to storage.
        stored.flush()
    }

    /**
     * Enums are stored by name. Reordering the entries keeps stored values, but renaming one makes
     * it fall back to the default.
     */
    private inline fun <reified T : Enum<T>> Preferences.getEnum(key: String, default: T): T =
        enumValues<T>().firstOrNull { it.name == getString(key, default.name) } ?: default
}
