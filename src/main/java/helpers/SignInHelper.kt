package helpers

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference

/**
 * Keeps the "sign in silently on start" flag of the Play Games sign-in. A success turns it on and a
 * failure off; it is stored in the app's preferences, so it holds across launches.
 */
object SignInHelper {
    private const val PREFS = "sign_in"
    private const val KEY_SIGN_IN_AUTO = "isSignInAuto"

    private var prefs: SharedPreferences? = null
    /**
     * Weak, so an activity held here can still be collected once it is destroyed.
     */
    private var activityRef: WeakReference<Activity>? = null

    @JvmStatic
    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
        prefs = activity.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Forgets the activity; the stored flag stays readable for the next start.
     */
    @JvmStatic
    fun detach(activity: Activity) {
        // Only the activity attached last is forgotten; detaching an older one keeps the newer
        // reference.
        if (activityRef?.get() === activity) {
            activityRef = null
        }
    }

    @JvmStatic
    fun setSignInAuto(value: Boolean) {
        // Before attach nothing is stored.
        prefs?.edit()?.putBoolean(KEY_SIGN_IN_AUTO, value)?.apply()
    }

    /**
     * false until attach has run, or while nothing has been stored yet.
     */
    @JvmStatic
    fun isSignInAuto(): Boolean = prefs?.getBoolean(KEY_SIGN_IN_AUTO, false) ?: false
}
