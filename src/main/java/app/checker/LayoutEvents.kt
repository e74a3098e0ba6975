package app.checker

/**
 * What follows a layout change for each screen ratio: the font scales are set again for the
 * current language. FontScaleRatios holds the one scale set there is (made for 5:3), so every
 * ratio uses it.
 */
object LayoutEvents {
    /**
     * All six handlers make the same call, so the font scales do not change with the measured
     * ratio.
     */
    fun onRatio75() = FontScaleRatios.applyRtlOverrides()
    fun onRatio6() = FontScaleRatios.applyRtlOverrides()
    fun onRatio625() = FontScaleRatios.applyRtlOverrides()
    fun onRatio5625() = FontScaleRatios.applyRtlOverrides()
    fun onRatio586() = FontScaleRatios.applyRtlOverrides()
    fun onRatioFallback() = FontScaleRatios.applyRtlOverrides()
}
