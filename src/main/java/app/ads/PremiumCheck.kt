package app.ads

import app.game.GameSettings
import com.badlogic.gdx.Preferences

/**
 * What the player has bought in the shop. The flags are granted from verified store purchases
 * (ServiceManager's purchase listener) and kept with the game's settings, so they hold offline
 * and after a restart. The full version includes every other item.
 */
object PremiumCheck {
    private const val KEY_NO_ADS = "purchasedNoAds"
    private const val KEY_ALL_XO_SETS = "purchasedAllXoSets"
    private const val KEY_ALL_BOARDS = "purchasedAllBoards"
    private const val KEY_HINT_AND_UNDO = "purchasedHintAndUndo"
    private const val KEY_FULL_VERSION = "purchasedFullVersion"

    /**
     * Volatile, so a flag set on one thread is seen at once by the others.
     */
    @Volatile private var noAds = false
    @Volatile private var allXoSets = false
    @Volatile private var allBoards = false
    @Volatile private var hintAndUndo = false
    @Volatile private var fullVersion = false

    /**
     * True once anything has been bought.
     */
    val hasPremium: Boolean
        get() = noAds || allXoSets || allBoards || hintAndUndo || fullVersion

    fun isAdsRemoved(): Boolean = noAds || fullVersion

    fun areBoardsUnlocked(): Boolean = allBoards || fullVersion

    fun areXoSetsUnlocked(): Boolean = allXoSets || fullVersion

    fun isHintAndUndoUnlocked(): Boolean = hintAndUndo || fullVersion

    /**
     * Only the full version itself counts here; the single items never make this true.
     */
    fun isFullVersion(): Boolean = fullVersion

    /**
     * Records purchases; each grant is stored at once.
     */
    object ShopFeatureFlagsHolder {
        fun grantNoAds() {
            PremiumCheck.noAds = true
            // Saved at each grant, so the purchase stays recorded even if the app is closed right
            // after.
            GameSettings.saveSettings()
        }

        fun grantAllXoSets() {
            PremiumCheck.allXoSets = true
            GameSettings.saveSettings()
        }

        fun grantAllBoards() {
            PremiumCheck.allBoards = true
            GameSettings.saveSettings()
        }

        fun grantHitAndUndo() {
            PremiumCheck.hintAndUndo = true
            GameSettings.saveSettings()
        }

        fun grantFullVersion() {
            PremiumCheck.fullVersion = true
            GameSettings.saveSettings()
        }

        fun hasPremium(): Boolean = PremiumCheck.hasPremium

        /**
         * Every board is open (all boards or the full version bought).
         */
        @JvmStatic
        fun isEnabled(): Boolean = areBoardsUnlocked()
    }

    /**
     * Reads the flags kept by GameSettings. A flag granted before the settings were loaded stays
     * granted.
     */
    internal fun load(prefs: Preferences) {
        // A missing key reads as false, so nothing counts as bought on a fresh install.
        noAds = noAds || prefs.getBoolean(KEY_NO_ADS, false)
        allXoSets = allXoSets || prefs.getBoolean(KEY_ALL_XO_SETS, false)
        allBoards = allBoards || prefs.getBoolean(KEY_ALL_BOARDS, false)
        hintAndUndo = hintAndUndo || prefs.getBoolean(KEY_HINT_AND_UNDO, false)
        fullVersion = fullVersion || prefs.getBoolean(KEY_FULL_VERSION, false)
    }

    internal fun save(prefs: Preferences) {
        // All five flags are written every time. Nothing here ever sets a flag back to false, so a
        // stored grant is never cleared.
        prefs.putBoolean(KEY_NO_ADS, noAds)
        prefs.putBoolean(KEY_ALL_XO_SETS, allXoSets)
        prefs.putBoolean(KEY_ALL_BOARDS, allBoards)
        prefs.putBoolean(KEY_HINT_AND_UNDO, hintAndUndo)
        prefs.putBoolean(KEY_FULL_VERSION, fullVersion)
    }
}
