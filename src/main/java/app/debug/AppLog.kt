package app.debug

import app.ads.ServiceManager
import engine.Logger

object AppLog {
    @JvmField
    var enabled = true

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
        if (push) {
            ServiceManager.getInstance().serviceApi.reportException(cause)
        }
    }

    @JvmStatic
    fun logDebug(msg: String) {
        if (enabled) Logger.app.debug("app", msg)
    }

    @JvmStatic
    fun logDebugTagged(tag: String, msg: String) {
        if (enabled) Logger.app.debug(tag, msg)
    }

    fun setEnabled(isEnabled: Boolean) {
        // The logger level is changed before the flag, so both follow the same setting.
        Logger.app.setLevel(if (isEnabled) 2 else 0)
        enabled = isEnabled
    }
}
