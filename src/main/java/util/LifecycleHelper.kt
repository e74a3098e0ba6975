package util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.game.GameSettings
import java.lang.ref.WeakReference

/**
 * Follows the game activity's lifecycle. The game marks a flow that leaves the activity for a
 * while (Play Games screens, a fullscreen ad, sharing, a link) in GameSettings.lastAction, so that
 * onStop and the scenes' pause keep the online session; when the activity is resumed the flow is
 * over and the mark is cleared, so the next stop counts as leaving the app.
 */
class LifecycleHelper private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        @JvmStatic
        val instance = LifecycleHelper()
    }

    /**
     * A weak reference, so this singleton doesn't keep a destroyed activity alive.
     */
    private var activityRef: WeakReference<Activity>? = null

    fun attach(activity: Activity) {
        // Detaching first unregisters the earlier registration while its activity is still
        // reachable, so callbacks don't pile up.
        detach()
        activityRef = WeakReference(activity)
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    fun detach() {
        activityRef?.get()?.application?.unregisterActivityLifecycleCallbacks(this)
        activityRef = null
    }

    /**
     * Compared by identity: events from any other activity in the app are ignored.
     */
    private fun isAttached(activity: Activity) = activityRef?.get() === activity

    override fun onActivityResumed(activity: Activity) {
        if (isAttached(activity)) {
            // The resume of the attached activity means the outside flow is over.
            GameSettings.lastAction = null
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // After destruction the attachment is gone, and a new activity must call attach again.
        if (isAttached(activity)) {
            detach()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
