/*
 * Adapts an ad source to the AdControl interface by forwarding loading, visibility, source
 * switching, pause, resume and release to the wrapped AdUnitHandler. Subclasses supply the loading
 * lifecycle through four abstract hooks, and initIfNeeded combines two of them so loading starts
 * only when the subclass reports nothing loaded.
 */
package com.veldenix.lib.ads

import app.ads2.AdNetwork
import q1.AdControl

abstract class AdSourceAdapter(val adUnitHandler: AdUnitHandler, val adSource: AdNetwork) : AdControl {
    /**
     * Forwards the adSource argument rather than the constructor's adSource property, so each call
     * picks its own network.
     */
    override fun loadAd(adSource: AdNetwork, callback: () -> Unit) {
        adUnitHandler.loadAd(adSource, callback)
    }

    override fun setAdVisibility(adSource: AdNetwork, visible: Boolean) {
        adUnitHandler.setAdVisibility(adSource, visible)
    }

    abstract fun startLoading()
    abstract fun isLoaded(): Boolean
    abstract fun stop()
    abstract fun reset()

    // Starts loading only when no ad is loaded yet.
    fun initIfNeeded() {
        if (!isLoaded()) {
            startLoading()
        }
    }

    /**
     * A subclass that overrides any of these open methods skips the handler call unless it calls
     * super.
     */
    open fun release() {
        adUnitHandler.release()
    }

    open fun loadSource(adSource: AdNetwork) {
        adUnitHandler.loadSource(adSource)
    }

    open fun unloadSource(adSource: AdNetwork) {
        adUnitHandler.unloadSource(adSource)
    }

    open fun pauseAds() {
        adUnitHandler.pauseAds()
    }

    open fun resumeAds() {
        adUnitHandler.resumeAds()
    }
}
