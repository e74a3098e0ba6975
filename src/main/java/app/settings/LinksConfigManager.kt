/*
 * Parses the links config from JSON with libGDX Json and keeps the result in linksConfig, which
 * anyone can read but only this method sets.
 */
package app.settings

import app.debug.AppLog
import app.platform.Logger
import com.veldenix.connect4fourinarowfourinaline.service.config.LinksConfig
import com.badlogic.gdx.utils.Json

class LinksConfigManager {

    fun parseLinksConfig(strJson: String) {
        if (AppLog.enabled) Logger.instance.log("app", "parseJsonLinksConfig convertJson = $strJson")
        val config = try {
            val json = Json()
            // A null result throws through !!, so it falls back to a default LinksConfig like any
            // parse error.
            json.fromJson(LinksConfig::class.java, strJson)!!
        } catch (e: Exception) {
            AppLog.reportError(e)
            LinksConfig()
        }
        linksConfig = config
        if (AppLog.enabled) Logger.instance.log("app", "parseJsonLinksConfig config = $linksConfig")
    }

    var linksConfig = LinksConfig()
        private set
}
