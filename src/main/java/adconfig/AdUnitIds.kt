package adconfig

/**
 * AdMob ids, joined as "ca-app-pub-PUBLISHER_ID/UNIT_ID". These are Google's published sample ids,
 * which serve test ads; the store build puts the app's own ids here.
 */
object AdUnitIds {
    /**
     * Every unit id below is joined to this one publisher id.
     */
    const val PUBLISHER_ID = "3940256099942544"
    const val BANNER_ID = "6300978111"
    const val INTERSTITIAL_ID = "1033173712"
}
