// Stand-in for the maker's ad library (com.veldenix.lib.ads), served by no registry: the ad
// mediation front the activity owns. There is no ad network here: loading completes at once, and a
// shown ad reports shown and, a fullscreen one after FULLSCREEN_MILLIS on screen, closed (a rewarded
// ad reports its reward before closing), on the main thread, after the call returns, as the SDKs do.
package com.veldenix.lib.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import app.ads2.AdFormat
import app.ads2.AdNetwork
import app.ads2.AdRequestProvider
import com.google.android.gms.ads.AdRequest

class AdManager(val activity: Activity, layout: RelativeLayout) : AdRequestProvider {
    // Loads are also asked for from the network observer's worker thread, so the ad units are only
    // touched under this object's lock.

    /**
     * What a shown ad reports. onRewarded comes only for a rewarded ad watched to the end.
     */
    interface AdListener {
        fun onAdShown(format: AdFormat)
        fun onRewarded(format: AdFormat) {}
        fun onAdClosed(format: AdFormat)
        fun onAdFailed(format: AdFormat)
    }

    private companion object {
        /** How long a fullscreen ad stays on screen before the viewer closes it. */
        const val FULLSCREEN_MILLIS = 2000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val units = AdFormat.values().associateWith { AdUnitHandler() }
    private var destroyed = false

    /**
     * The request the last load was made with.
     */
    var lastRequest: AdRequest? = null
        private set

    /**
     * The fullscreen ad on screen now; null when none.
     */
    @Volatile
    var fullscreenShown: AdFormat? = null
        private set

    /**
     * Loads every format.
     */
    fun loadAds() {
        loadAds(AdFormat.values().toSet())
    }

    @Synchronized
    fun loadAds(formats: Set<AdFormat>) {
        if (destroyed) return
        // AdMob is the base source until the remote config lists the sources.
        val sources = AdEvents.adSources.ifEmpty { setOf(AdNetwork.AdmobMediation) }
        lastRequest = buildRequest()
        for (format in formats) {
            val unit = units.getValue(format)
            unit.sources().filter { it !in sources }.forEach { unit.unloadSource(it) }
            sources.forEach { unit.loadSource(it) }
            if (!unit.isLoaded()) {
                sources.firstOrNull()?.let { source -> unit.loadAd(source) {} }
            }
        }
    }

    /**
     * Shows an ad of the format, loading it first when none is loaded. A banner stays shown until
     * hideBanner; the other formats are fullscreen and close themselves.
     */
    @Synchronized
    fun showAd(format: AdFormat, listener: AdListener?) {
        if (destroyed) {
            mainHandler.post { listener?.onAdFailed(format) }
            return
        }
        val unit = units.getValue(format)
        if (!unit.isLoaded()) {
            loadAds(setOf(format))
        }
        val source = unit.takeLoaded()
        if (source == null) {
            mainHandler.post { listener?.onAdFailed(format) }
            return
        }
        if (format == AdFormat.BANNER) {
            mainHandler.post { listener?.onAdShown(format) }
            return
        }
        fullscreenShown = format
        mainHandler.post { listener?.onAdShown(format) }
        mainHandler.postDelayed({
            if (format == AdFormat.REWARDED) {
                listener?.onRewarded(format)
            }
            synchronized(this) {
                fullscreenShown = null
            }
            listener?.onAdClosed(format)
        }, FULLSCREEN_MILLIS)
    }

    fun hideBanner() {}

    @Synchronized
    fun pause() {
        units.values.forEach { it.pauseAds() }
    }

    @Synchronized
    fun resume() {
        units.values.forEach { it.resumeAds() }
    }

    @Synchronized
    fun destroy() {
        destroyed = true
        units.values.forEach { it.release() }
    }
}
