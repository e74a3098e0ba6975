package app.ads2

import adconfig.AdUnitIds
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.ads.mediation.unity.UnityMediationAdapter
import com.google.android.gms.ads.AdRequest

/**
 * Provides functions to build ad requests, retrieves ad units ids etc.
 */
interface AdRequestProvider {

	/**
	 * Builds an [AdRequest] based on available ad extras, or a basic one if that data is not available.
	 */
	fun buildRequest(): AdRequest {
        // Extras are keyed by AdNetwork, and only the AdmobMediation entry is read here.
        val adExtras = AdExtras.getExtras()

        val admobExtras = adExtras[AdNetwork.AdmobMediation]

        // The result is null when no AdmobMediation extras exist, and the fallback below then
        // builds a plain request.
        var request: AdRequest? = if(admobExtras != null) {
            // The same bundle is attached to both the AdMob and Unity mediation adapters. A value
            // that is not a Bundle is ignored and gives a request without extras.
            if(admobExtras is Bundle) AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, admobExtras)
                                                         .addNetworkExtrasBundle(UnityMediationAdapter::class.java, admobExtras)
                                                                                           .build()
            else AdRequest.Builder().build()
        }
        else null

		// Both paths end in a request built with no network extras whenever the extras cannot be
		// used.
		return request ?: AdRequest.Builder().build()
    }

    /**
     * Returns the banner ad unit id.
     */
	val bannerAdUnitId: String
        get() = "ca-app-pub-${AdUnitIds.PUBLISHER_ID}" +
				     "/${AdUnitIds.BANNER_ID}"

	/**
	 * Returns the interstitial ad unit id.
	 */
	val interstitialAdUnitId: String
        get() = "ca-app-pub-${AdUnitIds.PUBLISHER_ID}" +
                     "/${AdUnitIds.INTERSTITIAL_ID}"
}
