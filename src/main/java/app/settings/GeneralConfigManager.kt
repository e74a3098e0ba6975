/*
 * Parses the general remote config from JSON with libGDX Json and keeps it as generalConfig. After
 * each parse it resets the game's free limits from the config's strong-moderation flag.
 */
package app.settings

import app.game.GameSettings
import app.debug.AppLog
import app.platform.Logger
import com.veldenix.connect4fourinarowfourinaline.service.config.GeneralConfig
import com.badlogic.gdx.utils.Json

class GeneralConfigManager {

    fun parseGeneralConfig(strJson: String) {
        if (AppLog.enabled) Logger.instance.log("app", "parseJsonGeneralConfig convertJson = $strJson")
        val config = try {
            val json = Json()
            // A null result throws through !!, so it falls back to a default GeneralConfig like
            // any other parse error.
            json.fromJson(GeneralConfig::class.java, strJson)!!
        } catch (e: Exception) {
            AppLog.reportError(e, false)
            GeneralConfig()
        }
        generalConfig = config
        if (AppLog.enabled) Logger.instance.log("app", "parseJsonGeneralConfig config = $generalConfig")

        // Runs after the assignment, so resetFreeLimits sees the new flag, even when a default
        // config replaced a bad one.
        GameSettings.getInstance().resetFreeLimits(generalConfig.isParentalControlStrongModeration)
    }


    var generalConfig = GeneralConfig()
        private set

    /**
     * The app settings from the remote config (ServiceManager's AppSettings is this GeneralConfig).
     */
    fun getAppSettings(): GeneralConfig = generalConfig
}
