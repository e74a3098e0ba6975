package app.ads2

import android.os.Build

/**
 * Minimum and optional maximum API level per ad network provider.
 */
val limits = mapOf(
	AdNetwork.Awesome              to Pair(Build.VERSION_CODES.KITKAT, null),
	AdNetwork.UnityAds             to Pair(Build.VERSION_CODES.KITKAT, null),
	AdNetwork.Kidoz                to Pair(Build.VERSION_CODES.JELLY_BEAN_MR1, null),
	AdNetwork.UnityAdsMediation    to Pair(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.R),
	AdNetwork.AdmobMediation 	   to Pair(Build.VERSION_CODES.KITKAT, null),
)
