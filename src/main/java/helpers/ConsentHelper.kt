package helpers

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import app.ads2.AdExtras
import app.ads2.AdNetwork

/**
 * Keeps the player's answer to the game's own consent screen (personalised ads or not) and puts it
 * into the ad requests: the AdMob extras get "npa" = "1" (non-personalised ads) unless the player
 * agreed. While disabled, the requests are left as they are.
 */
class ConsentHelper private constructor() {

    companion object {
        private const val PREFS = "ads_consent"
        private const val KEY_AGREED = "personalisedAdsAgreed"

        @JvmStatic
        val instance = ConsentHelper()
    }

    private var prefs: SharedPreferences? = null
    private var enabled = false

    fun setup(context: Context) {
        // The application context, so the helper holds on to no activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isAgreed(): Boolean = prefs?.getBoolean(KEY_AGREED, false) ?: false

    /**
     * Stores the player's answer and applies it to the ad requests.
     */
    fun setUserConsent(agreed: Boolean) {
        // Before setup the answer is not stored, but applyToAds still runs.
        prefs?.edit()?.putBoolean(KEY_AGREED, agreed)?.apply()
        applyToAds()
    }

    /**
     * Puts the stored answer into the AdMob request extras.
     */
    fun applyToAds() {
        if (!enabled) return
        // Starts from the extras already set for AdMob, so their other keys are kept.
        val extras = AdExtras.getExtras()[AdNetwork.AdmobMediation] as? Bundle ?: Bundle()
        // Before setup isAgreed is false, so "npa" = "1" is sent.
        extras.putString("npa", if (isAgreed()) "0" else "1")
        AdExtras.setExtras(AdNetwork.AdmobMediation, extras)
    }

    /**
     * After destroy, setup has to run again before an answer can be read or stored.
     */
    fun destroy() {
        enabled = false
        prefs = null
    }
}
