package app.ads2

/**
 * Ad request extras per ad network, as the ad sources config gives them (a Bundle for the AdMob
 * mediation). Empty until the sources are known.
 */
object AdExtras {
    /**
     * Returns a copy made under the lock; the stored values themselves are shared.
     */
    private val extras = HashMap<AdNetwork, Any?>()

    fun getExtras(): Map<AdNetwork, Any?> = synchronized(extras) { HashMap(extras) }

    fun setExtras(network: AdNetwork, networkExtras: Any?) {
        synchronized(extras) { extras[network] = networkExtras }
    }
}
