package app.ads2

/**
 * Available ad types/formats.
 */
enum class AdFormat {
    /**
     * Banner is the only format given an ad unit id getter in AdRequestProvider.
     */
    BANNER,

    INTERSTITIAL,

    REWARDED
}
