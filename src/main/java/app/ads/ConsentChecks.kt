package app.ads

import app.debug.AppLog
import app.game.GameSettings
import app.game.Lang

/**
 * hasPremiumAccess(), isPremium and canShowAds() are what the game asks before showing an ad: ads
 * may show unless they were bought away or a rewarded "no ads" video is still in effect.
 */
object ConsentChecks {
    fun hasPremiumAccess(): Boolean =
        canShowAds()

    fun canShowAds(): Boolean =
        !PremiumCheck.isAdsRemoved() && !GameSettings.isAdFreePeriod()

    val isRemoteEnabled: Boolean
        get() {
            // Read on every access; nothing is cached.
            val serviceManager = ServiceManager.requireInstance()
            return serviceManager.rateLimitsManager.isEnabled()
        }

    val isRemoteAllowed: Boolean
        get() {
            val serviceManager = ServiceManager.requireInstance()
            // Remote stats are allowed only while they are enabled and no purchase has been made.
            return serviceManager.rateLimitsManager.isEnabled() && !PremiumCheck.ShopFeatureFlagsHolder.hasPremium()
        }

    /**
     * Whether the UMP consent dialog should be shown: GDPR user, not under the consent age,
     * not the "old" flavor, and enabled in the config.
     */
    val isUmpDialogNeeded: Boolean
        get() {
            if (AppLog.enabled) {
                AppLog.logDebug(
                    "isShowConsentDialogUMP: isUserGDPR=${GameSettings.isUserFromGdprFlag}, " +
                    "underConsentAge=${GameSettings.isUnderConsentAge}, " +
                    "configIsShowUMP=${
                        ServiceManager.requireInstance().generalConfigManager.generalConfig.isConsentDialogUMP
                    }"
                )
            }
            // All four conditions must hold. The USA flag is the one the log labels
            // underConsentAge.
            return GameSettings.isUserFromGdprFlag &&
                   !GameSettings.isUnderConsentAge &&
                   GameSettings.productFlavor != "old" &&
                   ServiceManager.requireInstance().generalConfigManager.generalConfig.isConsentDialogUMP
        }

    val isNever: Boolean 
        get() = false

    /**
     * Nothing here sets this to false.
     */
    private var enabled: Boolean = true

    val isNotIran: Boolean
        get() = enabled && Lang.countryIso != "IR"

    val isPremium: Boolean
        get() = canShowAds()

}
