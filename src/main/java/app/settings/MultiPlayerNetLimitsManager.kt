package app.settings

import app.ads.PremiumCheck
import app.ads.ServiceManager
import app.game.GameSettings
import app.game.Lang
import app.debug.AppLog
import app.platform.Logger
import com.badlogic.gdx.Preferences
import com.veldenix.connect4fourinarowfourinaline.service.config.MultiPlayerNetLimitsConfig
import com.badlogic.gdx.utils.Json
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MultiPlayerNetLimitsManager {
    /**
     * Whether net access is restricted
     */
    private var blocked = false

    /**
     * All three periods are pre-seeded with zero, so the !! lookups below cannot fail for these
     * periods.
     */
    private val playedOnlineGames = mutableMapOf<TimePeriod, Int>(
        TimePeriod.ALL_TIME to 0,
        TimePeriod.DAY to 0,
        TimePeriod.CURR_MONTH to 0
    )
    private val playedOnlineMinutes = mutableMapOf<TimePeriod, Int>(
        TimePeriod.ALL_TIME to 0,
        TimePeriod.DAY to 0,
        TimePeriod.CURR_MONTH to 0
    )

    /**
     * Default config: enabled, with no region or period limits; zero maximums mean no cap.
     */
    private fun createDefaultConfig(): MultiPlayerNetLimitsConfig =
        MultiPlayerNetLimitsConfig(true, null, null, 0, 0, null)

    private val gamesPrefKey = "playedOnlineGames"
    private val minutesPrefKey = "playedOnlineMinutes"

    /**
     * Produces storage keys, such as "playedOnlineMinutes:ALL_TIME" mapped to 42.
     */
    private fun prefixKeys(map: Map<TimePeriod, Int>, prefix: String): Map<String, Int> =
        map.mapKeys { keyForPeriod(period = it.key, prefix = prefix) }

    /**
     * Date of the last online game
     */
    private var lastDatePlayedOnline: String? = null

    private fun resetDailyCounts() {
        // Compares the whole dd-MM-yy date. A null last date always resets.
        if (todayDate != lastDatePlayedOnline) {
            //day is changed
            playedOnlineGames[TimePeriod.DAY] = 0
            playedOnlineMinutes[TimePeriod.DAY] = 0
        }
    }

    /**
     * Compares the month and year digits.
     */
    private fun resetMonthlyCounts() {
        // "MM-yy" of "dd-MM-yy"
        if (todayDate.substring(3) != lastDatePlayedOnline?.substring(3)) {
            //month is changed
            playedOnlineGames[TimePeriod.CURR_MONTH] = 0
            playedOnlineMinutes[TimePeriod.CURR_MONTH] = 0
        }
    }

    /**
     * Read anew on every use, so a session that runs past midnight sees the new date.
     */
    val todayDate: String get() = SimpleDateFormat("dd-MM-yy", Locale.getDefault()).format(Date())

    fun getPlayedGamesByPeriod(): Map<String, Int> =
        prefixKeys(playedOnlineGames, gamesPrefKey)

    fun getPlayedMinutesByPeriod(): Map<String, Int> =
        prefixKeys(playedOnlineMinutes, minutesPrefKey)

    fun isBlocked(): Boolean = blocked


    /**
     * Check Network service availability
     */
    fun isServiceAvailable(): Boolean {
        if (AppLog.enabled) Logger.instance.log(
            "app",
            "MultiPlayerNetLimitsConfigManager isServiceAvailable: " +
                    "today=$todayDate, disabledRegions=${config.disabledRegions}, lastDatePlayedOnline=$lastDatePlayedOnline" +
                    ", playedOnlineGames=$playedOnlineGames,, playedOnlineMinutes=$playedOnlineMinutes" +
                    ", maxTimePeriod=${config.maxTimePeriod}"
        )
        // Premium skips every limit, including a disabled service.
        return if (PremiumCheck.hasPremium)
            true
        else if (!config.isEnabled) {
            false
        } else {
            //first check country limitations
            Lang.countryIso?.let { countryISO ->
                //if disabledRegions is defined
                config.disabledRegions?.let {
                    // A blocked region wins over the count limits; an unknown country skips this
                    // check.
                    if (it.contains(countryISO)) return false
                }
            }
            //check count limitations, of today and this month
            resetDailyCounts()
            resetMonthlyCounts()
            config.maxTimePeriod?.let { timePeriod ->
                if (config.maxPlayedGames != 0) {
                    // A maxTimePeriod outside the three seeded periods would make the !! throw
                    // here.
                    val playedGames = playedOnlineGames[timePeriod]!!
                    // The limit is reached when the count equals the maximum, so maxPlayedGames=5
                    // allows five games.
                    if (playedGames >= config.maxPlayedGames) return false
                }
                if (config.maxPlayedMinutes != 0) {
                    val playedMinutes = playedOnlineMinutes[timePeriod]!!
                    if (playedMinutes >= config.maxPlayedMinutes) return false
                }
            }
            true
        }
    }

    /**
     * Load Online Game statistic
     */
    fun loadFromSettings(prefs: Preferences) {
        // Counters must be loaded before the resets so that a stale day or month gets zeroed.
        lastDatePlayedOnline = prefs.getString("lastDatePlayedOnline", null)
        playedOnlineGames.keys.forEach { period ->
            val gamesKey = "$gamesPrefKey:$period"
            playedOnlineGames[period] = prefs.getInteger(gamesKey)
            val minutesKey = "$minutesPrefKey:$period"
            playedOnlineMinutes[period] = prefs.getInteger(minutesKey)
        }
        // Resets are skipped when the counts are already zero; there is nothing to clear.
        if (playedOnlineGames[TimePeriod.DAY] != 0 || playedOnlineMinutes[TimePeriod.DAY] != 0) {
            //reset daily counter
            resetDailyCounts()
        }
        if (playedOnlineGames[TimePeriod.CURR_MONTH] != 0 || playedOnlineMinutes[TimePeriod.CURR_MONTH] != 0) {
            //reset monthly counter
            resetMonthlyCounts()
        }
        if (AppLog.enabled) Logger.instance.log(
            "app",
            "MultiPlayerNetLimitsConfigManager loadFromSettings: " +
                    "lastDate=$lastDatePlayedOnline, " +
                    "playedOnlineGames=$playedOnlineGames, playedOnlineMinutes=$playedOnlineMinutes"
        )
    }


    /**
     * Restrict Net Access
     */
    fun block() {
        blocked = true
    }

    /**
     * Update statistic of the game finished Game
     */
    fun onOnlineGameFinished() {
        // The duration is rounded to whole minutes; for example, 90 s gives 2 minutes and 29 s
        // gives 0. With no startSession call, the start time is 0 and the duration is measured
        // from the epoch.
        val roundPlayedTimeMinutes =
            Math.round((System.currentTimeMillis() - sessionStartTime) / 1000f / 60)
        // Every period gets the same increment; assigning through the map is fine because only
        // values change, not keys.
        playedOnlineMinutes.entries.forEach { periodMap ->
            playedOnlineMinutes[periodMap.key] = periodMap.value + roundPlayedTimeMinutes
        }
        playedOnlineGames.entries.forEach { periodMap ->
            playedOnlineGames[periodMap.key] = periodMap.value + 1
        }
        if (AppLog.enabled) Logger.instance.log(
            "app",
            "MultiPlayerNetLimitsConfigManager onOnlineGameFinished " +
                    "roundPlayedTimeMinutes=$roundPlayedTimeMinutes, playedOnlineMinutes=$playedOnlineMinutes" +
                    ", playedOnlineGames=$playedOnlineGames"
        )
    }

    private var sessionStartTime: Long = 0

    /**
     * An online game is being counted (from its first round to its end).
     */
    private var inOnlineGame = false

    /**
     * A round of an online game starts; the first one starts the counted session.
     */
    fun startMultiplayer() {
        if (!inOnlineGame) {
            inOnlineGame = true
            startSession()
        }
    }

    /**
     * The online game is over: it is counted and the counts are stored.
     */
    fun resetRoom() {
        if (inOnlineGame) {
            inOnlineGame = false
            onOnlineGameFinished()
            GameSettings.saveSettings()
        }
    }

    /**
     * The online game was left before its end (by either player); it counts as played.
     */
    fun leaveRoom() = resetRoom()

    /**
     * Whether online play is open now: the limits are not reached.
     */
    fun isOnlineAllowed(): Boolean = isServiceAvailable()

    /**
     * Asks the store for the owned purchases again.
     */
    fun syncPurchases() = ServiceManager.getInstance().serviceApi.restorePurchases()

    fun startSession() {
        // A new session clears the block and stamps today as the last played date.
        blocked = false
        sessionStartTime = System.currentTimeMillis()
        lastDatePlayedOnline = todayDate
    }

    var config: MultiPlayerNetLimitsConfig = createDefaultConfig()
        private set

    /**
     * Parse Config
     */
    fun parseConfig(strJson: String) {
        if (AppLog.enabled) Logger.instance.log(
            "app",
            "MultiPlayerNetLimitsConfigManager convertJson = $strJson"
        )
        val config = try {
            val json = Json()
            json.fromJson(MultiPlayerNetLimitsConfig::class.java, strJson)!!
        } catch (e: Exception) {
            AppLog.reportError(e)
            createDefaultConfig()
        }
        this.config = config
        // The room lifespan is pushed to the multiplayer API only when present; the default config
        // leaves it null.
        config.createdRoomLifespanMinutes?.let {
            ServiceManager.getInstance().multiPlayerApi.setCreatedRoomLifespanMinutes(it)
        }
        if (AppLog.enabled) Logger.instance.log(
            "app",
            "MultiPlayerNetLimitsConfigManager converted config = ${this.config}"
        )
    }

    /**
     * Save Online Game Statistic (date and time)
     */
    fun saveSettings(prefs: Preferences) {
        // Stores the date the counts belong to (today when none was played), so the next load
        // compares against it.
        prefs.putString("lastDatePlayedOnline", lastDatePlayedOnline ?: todayDate)
        prefs.put(getPlayedGamesByPeriod())
        prefs.put(getPlayedMinutesByPeriod())
        if (AppLog.enabled) Logger.instance.log(
            "app",
            "MultiPlayerNetLimitsConfigManager saveSettings: " +
                    "lastDate=${lastDatePlayedOnline ?: todayDate}, " +
                    "playedOnlineGames=$playedOnlineGames, playedOnlineMinutes=$playedOnlineMinutes"
        )
    }
}
