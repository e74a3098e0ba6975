package app.remote

import app.init.InitState

/**
 * The remote config the game fetches its settings from (general, links, online limits, rating,
 * recommend and ad sources); the values go to ServiceManager's handlers as they arrive.
 */
interface RemoteSettings {
    fun getStatus(): InitState

    fun initialize()

    /**
     * Values reach ServiceManager's handlers as they arrive, not when this returns.
     */
    fun fetch()

    /** Fetches again once a fetch has run; before initialize it does nothing. */
    fun refresh()

    fun getDebugInfo(): String
}
