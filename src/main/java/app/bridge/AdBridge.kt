/*
 * Wraps an AdLoader behind the AdController interface. The constructor builds a single callback
 * object and registers it with the loader, and most controller methods then pass straight through
 * to that loader. The callback sends the JSON payloads it receives to ServiceManager handlers and
 * drops any that are null. It also keeps the latest InitState for getCurrentState and getDebugInfo
 * and stores the recommend flag in GameSettings. When ad sources arrive, it hands them to AdEvents
 * together with the activity's device data, then asks the AdManager to load ads.
 */
package app.bridge

import app.ads.ServiceManager
import app.advertising.AdCallback
import app.advertising.AdController
import app.init.InitState
import app.core.AdLoader
import app.event.AdUserDeviceDataBinder
import app.game.GameSettings
import app.platform.Logger
import com.veldenix.lib.ads.AdEvents
import com.veldenix.lib.ads.AdManager

class AdBridge(val adManager: AdManager) : AdController {
    /**
     * Set once in initCallback and holds the same object that the loader was given.
     */
    private var callback: AdCallback? = null
    /**
     * Stays null until the loader first reports a state, and onStateChanged can set it back to
     * null.
     */
    private var state: InitState? = null
    private val adLoader = AdLoader()

    init {
        // Runs during construction, so the loader already has a callback before any controller
        // method can be called.
        initCallback()
    }

    private fun initCallback() {
        val newCallback = object : AdCallback {
            override fun onRewardJson(jsonString: String?) {
                jsonString?.let { ServiceManager.getInstance().handleLinksJson(it) }
            }

            override fun onPurchaseJson(jsonString: String?) {
                jsonString?.let { ServiceManager.getInstance().handleNetLimitsJson(it) }
            }

            override fun onSaveData(jsonString: String?) {
                jsonString?.let { ServiceManager.getInstance().handleGeneralConfigJson(it) }
            }

            override fun onStateChanged(state: InitState?) {
                Logger.d("state = $state")
                this@AdBridge.state = state
            }

            override fun onRecommend(isPlayEnabled: Boolean) {
                GameSettings.getInstance().setShowRecommendFlag(isPlayEnabled)
            }

            override fun onAdSources(stringifiedAdSources: String) {
                val context = adManager.activity
                // The manager's activity must implement AdUserDeviceDataBinder, or this cast
                // throws ClassCastException.
                val userDeviceData = (context as AdUserDeviceDataBinder).deviceData
                AdEvents.handleAdSources(stringifiedAdSources, userDeviceData)
                // Ads are loaded only after the new sources and device data have been given to
                // AdEvents.
                adManager.loadAds()
            }

            override fun onStatsJson(jsonString: String?) {
                jsonString?.let { ServiceManager.getInstance().handleRateLimitsJson(it) }
            }
        }
        callback = newCallback
        adLoader.setCallback(newCallback)
    }

    override fun resume() = adLoader.resume()

    override fun pause() = adLoader.pause()

    /**
     * Returns the last state pushed through the callback, while getStatus reads the loader's own
     * state.
     */
    override fun getCurrentState() = state

    override fun getStatus() = adLoader.state

    override fun initialize() = adLoader.initialize()

    override fun fetch() = adLoader.fetch()

    override fun refresh() = adLoader.refresh()

    override fun getDebugInfo() = "last state = $state, ${adLoader.getDebugInfo()}"
}
