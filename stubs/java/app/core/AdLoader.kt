// Stand-in for the game's remote-config client (a Firebase Remote Config wrapper), served by no
// registry. It holds the parameters as the console would publish them and hands them to its
// callback on each fetch, on the main thread after the call returns, as Firebase's task listeners
// do. Nothing is published here, so a fetch delivers the in-app defaults: empty JSON objects, which
// the game's config classes read as their default values, no recommend screen, and AdMob as the
// ad source. A test publishes other values with AdLoader.publish(key, value); a person at the start
// command publishes one with the system property remote.<key> (see README).
package app.core

import android.os.Handler
import android.os.Looper
import app.advertising.AdCallback
import app.init.InitState
import java.util.concurrent.ConcurrentHashMap

class AdLoader {

    companion object {
        const val KEY_GENERAL_CONFIG = "general_config"
        const val KEY_LINKS_CONFIG = "links_config"
        const val KEY_NET_LIMITS_CONFIG = "multiplayer_net_limits_config"
        const val KEY_RATE_LIMITS_CONFIG = "rate_limits_config"
        const val KEY_RECOMMEND_APP = "recommend_app"
        const val KEY_AD_SOURCES = "ad_sources"

        private val defaults: Map<String, String> = mapOf(
            KEY_GENERAL_CONFIG to "{}",
            KEY_LINKS_CONFIG to "{}",
            KEY_NET_LIMITS_CONFIG to "{}",
            KEY_RATE_LIMITS_CONFIG to "{}",
            KEY_RECOMMEND_APP to "false",
            KEY_AD_SOURCES to "{\"AdmobMediation\": {}}"
        )

        private val published = ConcurrentHashMap<String, String>()

        /**
         * Publishes a parameter value as the console would; the next fetch delivers it.
         */
        @JvmStatic
        fun publish(key: String, value: String) {
            published[key] = value
        }

        private fun value(key: String): String = published[key] ?: System.getProperty("remote.$key") ?: defaults.getValue(key)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: AdCallback? = null

    @Volatile
    var state: InitState = InitState.NOT_INITIALIZED
        private set

    private var paused = false
    private var fetchPending = false
    private var fetchCount = 0
    private var lastFetchMillis = 0L

    fun setCallback(callback: AdCallback) {
        this.callback = callback
    }

    fun initialize() {
        if (state == InitState.NOT_INITIALIZED) changeState(InitState.INITIALIZED)
    }

    /**
     * Fetches and activates the parameters. Before initialize the fetch fails; while paused it waits
     * for resume.
     */
    fun fetch() {
        if (state == InitState.NOT_INITIALIZED) {
            changeState(InitState.FAILED)
            return
        }
        if (paused) {
            fetchPending = true
            return
        }
        fetchPending = false
        fetchCount++
        lastFetchMillis = System.currentTimeMillis()
        val general = value(KEY_GENERAL_CONFIG)
        val links = value(KEY_LINKS_CONFIG)
        val netLimits = value(KEY_NET_LIMITS_CONFIG)
        val rateLimits = value(KEY_RATE_LIMITS_CONFIG)
        val recommend = value(KEY_RECOMMEND_APP).toBoolean()
        val adSources = value(KEY_AD_SOURCES)
        mainHandler.post {
            val target = callback ?: return@post
            target.onSaveData(general)
            target.onRewardJson(links)
            target.onPurchaseJson(netLimits)
            target.onStatsJson(rateLimits)
            target.onRecommend(recommend)
            target.onAdSources(adSources)
        }
        changeState(InitState.SUCCEED)
    }

    /**
     * Fetches again once a fetch has run (or failed); before initialize it does nothing.
     */
    fun refresh() {
        if (state == InitState.SUCCEED || state == InitState.FAILED) fetch()
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        if (fetchPending) fetch()
    }

    fun getDebugInfo(): String =
        "state=$state, fetches=$fetchCount, lastFetchMillis=$lastFetchMillis, paused=$paused"

    private fun changeState(newState: InitState) {
        state = newState
        mainHandler.post { callback?.onStateChanged(newState) }
    }
}
