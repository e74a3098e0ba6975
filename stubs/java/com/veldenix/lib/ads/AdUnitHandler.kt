// Stand-in for the maker's ad library (com.veldenix.lib.ads), served by no registry: one ad unit
// (one format) over the ad sources it may load from. There is no ad network here: a load of an
// enabled, unpaused source completes at once.
package com.veldenix.lib.ads

import app.ads2.AdNetwork
import q1.AdControl

class AdUnitHandler : AdControl {
    private val sources = LinkedHashSet<AdNetwork>()
    private val loaded = LinkedHashSet<AdNetwork>()
    private var paused = false

    override fun loadAd(adSource: AdNetwork, callback: () -> Unit) {
        if (!paused && adSource in sources) {
            loaded.add(adSource)
            callback()
        }
    }

    override fun setAdVisibility(adSource: AdNetwork, visible: Boolean) {}

    fun loadSource(adSource: AdNetwork) {
        sources.add(adSource)
    }

    fun unloadSource(adSource: AdNetwork) {
        sources.remove(adSource)
        loaded.remove(adSource)
    }

    fun sources(): Set<AdNetwork> = sources

    fun isLoaded(): Boolean = loaded.isNotEmpty()

    /**
     * Takes the first loaded ad for showing; a shown ad is used up.
     */
    fun takeLoaded(): AdNetwork? {
        val source = loaded.firstOrNull() ?: return null
        loaded.remove(source)
        return source
    }

    fun pauseAds() {
        paused = true
    }

    fun resumeAds() {
        paused = false
    }

    fun release() {
        sources.clear()
        loaded.clear()
    }
}
