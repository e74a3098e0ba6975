/*
 * Holds the remote config for the rating feature, which parseStats replaces from JSON and which
 * canShowRateDialog and isEnabled read. The dialog is allowed only when the config is enabled and
 * the device's country is not listed in disabledRegions. The main-menu icon also needs
 * isShowIconInMainMenu.
 */
package app.settings

import app.debug.AppLog
import app.game.Lang
import app.platform.Logger
import com.veldenix.connect4fourinarowfourinaline.service.config.RateLimitsConfig
import com.badlogic.gdx.utils.Json

/**
 * The rating feature's remote config (ServiceManager.rateLimitsManager).
 */
class RateLimitsConfigManager {
    private var rateLimitsConfig = RateLimitsConfig()

    fun canShowRateDialog(): Boolean {
        if (!rateLimitsConfig.isEnabled) {
            return false
        }
        // A null country skips the region check, so it never blocks the dialog.
        val countryIso = Lang.countryIso
        if (countryIso != null) {
            val disabledCountries = rateLimitsConfig.disabledRegions
            if (disabledCountries != null && disabledCountries.contains(countryIso)) {
                return false
            }
        }
        return true
    }

    fun isEnabled(): Boolean {
        return canShowRateDialog() && rateLimitsConfig.isShowIconInMainMenu
    }

    fun parseStats(strJson: String) {
        if (AppLog.isEnabled) {
            Logger.log("app","RateLimitsConfigManager convertJson = $strJson")
        }
        try {
            // If parsing throws, or returns null and !! throws, the error is reported and the
            // defaults of a fresh RateLimitsConfig are used instead.
            rateLimitsConfig = Json().fromJson(RateLimitsConfig::class.java, strJson)!!
        } catch (e: Exception) {
            AppLog.reportError(e)
            rateLimitsConfig = RateLimitsConfig()
        }
        if (AppLog.isEnabled) {
            Logger.log("app","RateLimitsConfigManager config = $rateLimitsConfig")
        }
    }

    fun onLowRating() {
        // Changes only the in-memory config; the next parseStats replaces it.
        rateLimitsConfig.isShowIconInMainMenu = false
    }
}
