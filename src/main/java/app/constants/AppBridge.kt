package app.constants

import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import com.veldenix.shared.corebridge.ServiceResultState
import com.veldenix.shared.sam.AuthListener
import com.veldenix.shared.sam.CallbackResult
import app.unlock.OnlineAuthDialog
import app.friends.FriendStatus
import app.checker.ColorPair
import app.services.GoogleServicesResult
import billing.ItemType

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

    /**
     * Shares the text (a null text shares the app) through the platform's share sheet.
     */
    fun showShareSheet(text: String?)

    fun setPlayerName(name: String)
    fun getPlayerName(): String
    fun setBooleanFlag(key: String, value: Boolean)
    fun setFriendStatuses(setFriends: Map<String, FriendStatus>)
    fun setPlayerProfiles(setPlayers: Map<String, ColorPair>)
    fun submitLeaderboardScore(leaderboardId: String, score: Int)
    fun setAdShown(adType : AdType, adShown : Boolean)
    fun setAuthListener(authListener: AuthListener)
    public fun checkPremium(callbackResult: CallbackResult<Boolean>)
    /** The parental gate: answers whether an adult passed it. */
    public fun showParentalGate(callbackResult: CallbackResult<Boolean>)

    /** Signs the player in to Play Games (with the platform UI when needed); answers the result. */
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

    public fun removeNetObserver(observerInfo: NetConnectionObserverInfo<Any?>)
    public fun addNetObserver(observerInfo: NetConnectionObserverInfo<Any?>)

    public fun fetchPlayerName(callbackResult: CallbackResult<String>)

    /**
     * Shows the rewarded ad requested with showAd(REWARDED): SUCCESS when its reward was earned,
     * INTERRUPTED when it was closed early, UNAVAILABLE or ERROR when none could be shown.
     */
    public fun showRewardedAd(callbackResult: CallbackResult<ServiceResultState>)

    /**
     * The result maps each auth step to whether it was purchased or passed.
     */
    public fun fetchAuthStepStates(callbackResult: CallbackResult<Map<OnlineAuthDialog.AuthStep, Boolean>>)

    public fun dismissAll()

    /**
     * Checks Google Play services and the network before Play Games or billing is used; with the
     * flag set the platform shows its error dialog. The outcome arrives as a GoogleServicesResult.
     */
    public fun checkPlayServices(showErrorDialog: Boolean, callback: CallbackResult<GoogleServicesResult>)

    public fun resume()

    fun openProfile()

    public fun showRateDialog()
    /**
     * Runs the UMP consent flow when consent is needed; answers true when it completed or was not
     * needed, false when it failed (for example without network).
     */
    public fun requestConsent(callback: (Boolean) -> Unit)

    /** Requests an ad of the type, so that it is loaded when shown; see showAd(adType, show). */
    public fun showAd(adType: AdType)

    public fun logEvent(event: AnalyticsEvent)

    public fun openShop()

    public fun purchaseItem(item: ItemType)

    /**
     * Shows an ad of the type when show is true; otherwise only requests it, so that it is loaded
     * when it is shown later.
     */
    fun showAd(adType: AdType, show: Boolean)

    fun unlockAchievement(achievementId: String)

    /** Answers whether the network is usable now. */
    fun checkNetwork(callback: CallbackResult<Boolean>)

    fun signIn(callback: CallbackResult<Boolean>) = checkAuth(callback)

    /** First main menu of the run: the platform sets up the services that wait for it (ads). */
    fun setup()

    /** After setup: the platform starts loading the ads. */
    fun start()

    fun setUserConsent(agreed: Boolean)

    fun openStorePage()

    fun openMoreGames()

    fun openRecommendedApp()

    fun openEmail()

    fun openTelegram()

    /** Opens the leaderboard with this id, or all leaderboards for null. */
    fun showLeaderboard(leaderboardId: String?)

    /** Answers the player's position on the leaderboards, or null when unknown. */
    fun fetchPosition(callback: CallbackResult<String?>)

    /** The player's age, gender or name changed: the platform passes the new profile on. */
    fun syncProfile()

    /** Connects to the billing service; answers whether it is connected. */
    fun startConnection(callback: CallbackResult<Boolean>)

    /** Asks the billing service for the prices; they arrive through the purchase listener. */
    fun queryProducts()

    // The same calls under the names some callers use.
    fun trackEvent(event: AnalyticsEvent) = logEvent(event)

    fun sendEvent(event: AnalyticsEvent) = logEvent(event)

    fun setUserProperty(key: SettingsKey) = updateSetting(key)

    fun sendGameSettings(keys: List<SettingsKey>) = updateSettings(keys)


    fun loadAd(adType: AdType) = showAd(adType)

    fun purchase(item: ItemType) = purchaseItem(item)

    fun checkGoogleServices(showErrorDialog: Boolean, callback: CallbackResult<GoogleServicesResult>) =
        checkPlayServices(showErrorDialog, callback)

    fun checkGooglePlayServices(showErrorDialog: Boolean, callback: CallbackResult<GoogleServicesResult>) =
        checkPlayServices(showErrorDialog, callback)

    fun signIn(showErrorDialog: Boolean, callback: CallbackResult<GoogleServicesResult>) =
        checkPlayServices(showErrorDialog, callback)

    fun signInGoogleAccount(callback: CallbackResult<Boolean>) = checkAuth(callback)

    fun resetSignIn() = signOut()

    fun clearState() = signOut()

    fun requestConsentUmp(callback: CallbackResult<Boolean>) = requestConsent { callback.onResult(it) }

    fun checkConsent(callback: CallbackResult<Boolean>) = showParentalGate(callback)

    fun checkParentalGate(callback: CallbackResult<Boolean>) = showParentalGate(callback)

    fun fetchStepStates(callback: CallbackResult<Map<OnlineAuthDialog.AuthStep, Boolean>>) = fetchAuthStepStates(callback)

    fun closeLoadingOverlay() = dismissAll()

    fun onShopOpening() = dismissAll()

    fun requestReview() = showRateDialog()

    fun showNativeRateDialog() = showRateDialog()

    fun showRateFlow() = showRateDialog()

    fun openRateApp() = showRateDialog()

    fun openStoreRating() = showRateDialog()

    fun getUsername(): String? = getPlayerName()

    fun updateUsername(username: String) = setPlayerName(username)

    fun shareApp(text: String?) = showShareSheet(text)

    fun share(text: String?) = showShareSheet(text)

    fun shareText(text: String?) = showShareSheet(text)

    fun openTopPlayers(leaderboardId: String?) = showLeaderboard(leaderboardId)

    fun openRankScreen() = showAwards()

    fun openMyRanks() = showAwards()

    fun registerNetworkObserver(observerInfo: NetConnectionObserverInfo<Any?>) = addNetObserver(observerInfo)

    fun unregisterNetworkObserver(observerInfo: NetConnectionObserverInfo<Any?>) = removeNetObserver(observerInfo)
}
