package app.ads2

/**
 * Ad network providers enumeration definition.
 */
enum class AdNetwork {
	/**
	 * Supported ad providers.
	 */
	IronSrc,
	/**
	 * Both UnityAds and UnityAdsMediation are declared, and they have separate API-level limits.
	 */
	UnityAds,
	UnityAdsMediation,
	Kidoz,
	Awesome,
	AdmobMediation
}
