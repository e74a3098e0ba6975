// Stand-in for an interface of the maker's ad library (com.veldenix.lib.ads, shipped obfuscated,
// served by no registry): the two calls every ad source answers.
package q1

import app.ads2.AdNetwork

interface AdControl {
    /**
     * Loads an ad of the given source; callback runs once it is loaded.
     */
    fun loadAd(adSource: AdNetwork, callback: () -> Unit)

    fun setAdVisibility(adSource: AdNetwork, visible: Boolean)
}
