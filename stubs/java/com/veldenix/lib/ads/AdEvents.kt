// Stand-in for the maker's ad library (com.veldenix.lib.ads), served by no registry: takes the ad
// sources the remote config lists and the user data ads are targeted with.
//
// Sources JSON: an object keyed by AdNetwork name, each value an object of that network's request
// extras (strings), e.g. {"AdmobMediation": {"npa": "1"}, "UnityAds": {}}. Names that are not an
// AdNetwork, or whose API-level limits exclude this device, are left out.
package com.veldenix.lib.ads

import android.os.Build
import android.os.Bundle
import app.ads2.AdExtras
import app.ads2.AdNetwork
import app.ads2.UserProfile
import app.ads2.limits
import org.json.JSONException
import org.json.JSONObject

object AdEvents {
    /**
     * The sources ads may load from; empty until the remote config has listed them.
     */
    var adSources: Set<AdNetwork> = emptySet()
        private set

    /**
     * The user and device data ads are targeted with. The user's age caps the content rating of the
     * AdMob ads (max_ad_content_rating, by Google Play's age ratings: G 3+, PG 7+, T 12+, MA 16+).
     */
    var userProfile: UserProfile? = null
        set(value) {
            field = value
            if (value == null) return
            val extras = AdExtras.getExtras()[AdNetwork.AdmobMediation] as? Bundle ?: Bundle()
            extras.putString("max_ad_content_rating", when {
                value.age >= 16 -> "MA"
                value.age >= 12 -> "T"
                value.age >= 7 -> "PG"
                else -> "G"
            })
            AdExtras.setExtras(AdNetwork.AdmobMediation, extras)
        }

    @JvmStatic
    fun handleAdSources(stringifiedAdSources: String, userProfile: UserProfile) {
        this.userProfile = userProfile
        val sources = LinkedHashSet<AdNetwork>()
        try {
            val json = JSONObject(stringifiedAdSources)
            for (name in json.keys()) {
                val network = AdNetwork.values().firstOrNull { it.name == name } ?: continue
                val limit = limits[network] ?: continue
                if (Build.VERSION.SDK_INT < limit.first) continue
                val maxApi = limit.second
                if (maxApi != null && Build.VERSION.SDK_INT > maxApi) continue
                sources.add(network)
                // Extras set before (the consent) stay unless the config gives the same key.
                val extras = AdExtras.getExtras()[network] as? Bundle ?: Bundle()
                val networkExtras = json.optJSONObject(name)
                if (networkExtras != null) {
                    for (key in networkExtras.keys()) {
                        extras.putString(key, networkExtras.optString(key))
                    }
                }
                AdExtras.setExtras(network, extras)
            }
        } catch (e: JSONException) {
            android.util.Log.e("AdEvents", "bad ad sources: $stringifiedAdSources", e)
        }
        adSources = sources
    }
}
