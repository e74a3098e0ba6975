package app.constants

import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import com.veldenix.shared.corebridge.ServiceResultState
import com.veldenix.shared.sam.AuthListener
import com.veldenix.shared.sam.CallbackResult
import app.unlock.OnlineAuthDialog
import app.friends.FriendStatus
import app.checker.ColorPair
import app.services.GoogleServicesResult
import app.services.ItemType

/**
 * Calls from the shared game code into the platform layer. Results come back through
 * CallbackResult or lambdas, so callers must not expect a value synchronously.
 */
interface AppBridge {
    /**
     * Batch form of updateSetting; each key's current value travels in SettingsKey.value.
     */
    fun updateSettings(key: List<SettingsKey>)

    fun updateSetting(key: SettingsKey)

    fun setPlayerId(playerId: String)

    fun setDeviceId(deviceId: String)
    fun getPlayerName(): String
    fun setStringFlag(key: String, value: Boolean)
    fun setFriendStatuses(setFriends: Map<String, FriendStatus>)
    fun setPlayerProfiles(setPlayers: Map<String, ColorPair>)
    fun setIntValue(key: String, value: Int)
    fun setAdShown(adType : AdType, adShown : Boolean)
    fun setAuthListener(authListener: AuthListener)
    public fun checkPremium(callbackResult: CallbackResult<Boolean>)
    public fun checkAvailability(callbackResult: CallbackResult<Boolean>)

    public fun checkAuth(callbackResult: CallbackResult<Boolean>)

    public fun startRound()
    public fun restorePurchases()

    public fun setMusicEnabled(state: Boolean)

    public fun signOut()

    public fun setLanguage(lang: String)

    public fun showAwards()

    public fun hideBanner()

    public fun pause()

    /**
     * The callback receives unlocked items keyed by id; the map may be empty.
     */
    public fun loadUnlockedItems(callback: (Map<String, FriendStatus>) -> Unit)

    /**
     * A null country code means the region is unknown.
     */
    public fun setRegion(countryCode: String?)

    public fun reportError(error: Throwable)

    public fun clearCache()

    public fun loadFriends(callback: (List<String>) -> Unit)

    public fun onNetConnectionChanged(observerInfo: NetConnectionObserverInfo<Any?>)
    public fun onNetConnectionInfo(observerInfo: NetConnectionObserverInfo<Any?>)

    public fun fetchPlayerName(callbackResult: CallbackResult<String>)

    public fun fetchServiceState(callbackResult: CallbackResult<ServiceResultState>)

    /**
     * The result maps each auth step to whether it was purchased or passed.
     */
    public fun fetchPurchases(callbackResult: CallbackResult<Map<OnlineAuthDialog.AuthStep, Boolean>>)

    public fun dismissAll()

    /**
     * The score flag is forwarded as-is; the outcome arrives as a GoogleServicesResult.
     */
    public fun submitRating(score: Boolean, callback: CallbackResult<GoogleServicesResult>)

    public fun resume()

    fun openProfile()

    public fun showRateDialog()
    public fun requestConsent(callback: (Boolean) -> Unit)

    public fun showAd(adType: AdType)

    public fun logEvent(event: AnalyticsEvent)

    public fun openShop()

    public fun showScreen(screen: ItemType)
}
