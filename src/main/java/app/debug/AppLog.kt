/*
 * Gates app-wide logging behind one mutable flag and forwards messages to the platform logger,
 * under the fixed tag "app" or a caller's tag. Errors are logged locally only while the flag is
 * on. By default they are also sent to the remote service API, whatever the flag's value.
 */
package app.debug

import app.ads.ServiceManager
import app.platform.Logger

object AppLog {
    @JvmField
    var enabled = true

    /**
     * Other spellings of enabled used by callers.
     */
    val ENABLED: Boolean
        get() = enabled
    val IS_LOGS_ON: Boolean
        get() = enabled
    val isEnabled: Boolean
        get() = enabled
    val isDebug: Boolean
        get() = enabled

    @JvmStatic
    fun logInfo(msg: String) {
        if (enabled) Logger.app.info("app", msg)
    }

    @JvmStatic
    fun logException(cause: Throwable) {
        reportError(cause)
    }

    @JvmStatic
    fun reportError(cause: Throwable, push: Boolean = true) {
        if (enabled) Logger.app.error("app", null, cause)
        // This runs even when logging is disabled, and logException always takes this path.
        if (push) {
            ServiceManager.getInstance().serviceApi.reportError(cause)
        }
    }

    @JvmStatic
    fun logDebug(msg: String) {
        if (enabled) Logger.app.debug("app", msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        logDebugTagged(tag, msg)
    }

    @JvmStatic
    fun logDebugTagged(tag: String, msg: String) {
        if (enabled) Logger.app.debug(tag, msg)
    }

    fun setEnabled(isEnabled: Boolean) {
        Logger.app.setLevel(if (isEnabled) 2 else 0)
        enabled = isEnabled
    }
}
