/*
 * Ad kinds, each carrying a fixed integer code (1 to 3).
 */
package app.constants

enum class AdType(val value : Int) {
    BANNER(1),
    INTERSTITIAL(2),
    REWARDED(3)
}
