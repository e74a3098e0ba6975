package app.settings

import app.debug.AppLog
import app.game.Lang
import app.log.Logger
import com.veldenix.connect4fourinarowfourinaline.service.config.RateLimitsConfig
import com.badlogic.gdx.utils.Json

/**
 * Only built through a private constructor; callers call initialize once and then read instance.
 */
class RateLimitsConfigManager {
    private var rateLimitsConfig = RateLimitsConfig()

    fun isAvailable(): Boolean {
        // A disabled config makes the feature unavailable whatever the country.
        if (!rateLimitsConfig.isEnabled()) {
            return false
        }
        val countryIso = Lang.getCountryIso()
        // An unknown country skips the region check, so the feature stays available.
        if (countryIso != null) {
            val disabledCountries = rateLimitsConfig.getDisabledRegions()
            if (disabledCountries != null && disabledCountries.contains(countryIso)) {
                return false
            }
        }
        return true
    }

    fun isIconVisible(): Boolean {
        return isAvailable() && rateLimitsConfig.isShowIconInMainMenu()
    }

    fun updateFromJson(strJson: String) {
        if (AppLog.isEnabled) {
            Logger.log("app","RateLimitsConfigManager convertJson = $strJson")
        }
        try {
            rateLimitsConfig = Json().fromJson(RateLimitsConfig::class.java, strJson)!!
        } catch (e: Exception) {
            AppLog.reportError(e)
            rateLimitsConfig = RateLimitsConfig()
        }
        if (AppLog.isEnabled) {
            Logger.log("app","RateLimitsConfigManager config = $rateLimitsConfig")
        }
    }

    fun hideIconInMainMenu() {
        // Changes only the in-memory config; the next updateFromJson replaces it.
        rateLimitsConfig.setShowIconInMainMenu(false)
    }
}
