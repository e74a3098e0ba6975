package app.advertising

import app.init.InitState
import app.remote.RemoteSettings

/**
 * The remote config as the platform side holds it: the settings interface plus pausing and resuming
 * its delivery with the activity.
 */
interface AdController : RemoteSettings {
    fun resume()

    fun pause()

    /**
     * Nullable, like the state in AdCallback.onStateChanged; callers must handle null.
     */
    fun getCurrentState(): InitState?
}
