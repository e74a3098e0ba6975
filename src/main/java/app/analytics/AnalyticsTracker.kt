package app.analytics

import app.ads.ServiceManager
import app.constants.AnalyticsEvent

/**
 * Reports screen views to the analytics of the platform.
 */
object AnalyticsTracker {
    /**
     * Called when the online game screen is shown: counts an online multiplayer game view.
     */
    fun trackScreen() {
        // Logs the same event on every call, so each showing counts once.
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MULTIPLAYER_ONLINE)
    }
}
