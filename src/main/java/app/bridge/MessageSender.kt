/*
 * Implements AppBridge mostly by turning each call into a message on the given MessageHandler,
 * using its obtainMessage, sendMessage, sendEmptyMessage and post methods. The work is therefore
 * done later, wherever that handler processes messages. Each method takes its message code from a
 * matching whatXxx() method on the handler. Boolean flags are packed as 1 or 0 into arg1 or arg2,
 * and callbacks, maps, lists and strings travel as the message object. Results reach the caller
 * only through those callback objects. getPlayerName reads GameSession directly and returns at
 * once. unlockAchievement and submitLeaderboardScore post a block instead, and run the same work
 * on the caller's thread when post returns false.
 */
package app.bridge

import app.constants.AdType
import app.constants.AnalyticsEvent
import app.constants.AppBridge
import app.constants.SettingsKey
import app.checker.ColorPair
import app.achievements.PlayerProfile
import app.friends.FriendStatus
import app.unlock.OnlineAuthDialog
import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import com.veldenix.shared.corebridge.ServiceResultState
import com.veldenix.shared.sam.AuthListener
import com.veldenix.shared.sam.CallbackResult
import gameservices.GameSession
import app.services.GoogleServicesResult
import billing.ItemType

/**
 * Forwards [AppBridge] calls to [MessageHandler] as messages.
 */
class MessageSender(private val handler: MessageHandler) : AppBridge {
    /**
     * Submits the same score twice, once under the leaderboard id and once under the player
     * profile's id. The Int is widened to Long, so 1500 is sent as 1500L to both.
     */
    private fun submitScore(leaderboardId: String, intValue: Int) {
        val score = intValue.toLong()
        GameSession.getInstance().gameLogic.submitScore(leaderboardId, score)
        GameSession.getInstance().gameLogic.submitScore(PlayerProfile.getInstance().id, score)
    }

    /**
     * Called from the block posted by unlockAchievement, so it runs wherever the handler runs
     * posted work.
     */
    private fun unlockAchievementNow(achievementID: String) {
        GameSession.getInstance().achievements.unlock(achievementID)
    }

    /**
     * onResult is only carried as the message object. Whether and when it is invoked depends on
     * how the handler processes this code, not on this method.
     */
    override fun requestConsent(onResult: (Boolean) -> Unit) {
        handler.sendMessage(handler.obtainMessage(handler.whatRequestConsent(), onResult))
    }

    override fun showRateDialog() {
        // An empty message carries only the code, so the handler must act on the code alone.
        handler.sendEmptyMessage(handler.whatShowRateDialog())
    }

    override fun reportError(e: Throwable) {
        handler.sendMessage(handler.obtainMessage(handler.whatReportError(), e))
    }

    override fun addNetObserver(netConnInfo: NetConnectionObserverInfo<Any?>) {
        handler.sendMessage(handler.obtainMessage(handler.whatNetConnectionInfo(), netConnInfo))
    }

    override fun setPlayerProfiles(sets: Map<String, ColorPair>) {
        handler.sendMessage(handler.obtainMessage(handler.whatSetPlayerProfiles(),sets))
    }

    override fun setFriendStatuses(statsMap: Map<String, FriendStatus>) {
        handler.sendMessage(handler.obtainMessage(handler.whatSetFriendStatuses(),statsMap))
    }

    override fun setAuthListener(authListener: AuthListener) {
        handler.sendMessage(handler.obtainMessage(handler.whatSetAuthListener(),authListener))
    }

    override fun signOut() {
        handler.sendEmptyMessage(handler.whatSignOut())
    }

    override fun showAwards() {
        handler.sendEmptyMessage(handler.whatShowAwards())
    }

    override fun setAdShown(adType: AdType, shown: Boolean) {
        // arg1 carries the ad type's value and arg2 the shown flag, so setAdShown(type, true)
        // sends (type.value, 1).
        handler.sendMessage(handler.obtainMessage(handler.whatSetAdShown(),adType.value,if (shown) 1 else 0))
    }

    override fun setBooleanFlag(msg: String, value: Boolean) {
        // Here the flag goes in arg1 and the flag's name travels as the message object, while arg2
        // is always 0.
        handler.sendMessage(handler.obtainMessage(handler.whatSetBooleanFlag(),if (value) 1 else 0,0,msg))
    }

    /**
     * The only method that returns a value synchronously; it runs on the caller's thread with no
     * message sent.
     */
    override fun getPlayerName() = GameSession.getInstance().getPlayerName()

    override fun openProfile() {
        handler.sendEmptyMessage(handler.whatOpenProfile())
    }

    override fun loadUnlockedItems(onResult: (Map<String, FriendStatus>) -> Unit) {
        handler.sendMessage(handler.obtainMessage(handler.whatLoadUnlockedItems(),onResult))
    }

    override fun unlockAchievement(achievementID: String) {
        // post returns whether the block was queued, and that result decides whether the fallback
        // below runs.
        val queued = handler.post {
            unlockAchievementNow(achievementID)
        }
        // Runs directly when the handler does not accept the task
        if (!queued) {
            // This is the same unlock call that unlockAchievementNow makes, done here on the
            // calling thread.
            GameSession.getInstance().achievements.unlock(achievementID)
        }
    }

    override fun openShop() {
        handler.sendEmptyMessage(handler.whatOpenShop())
    }

    override fun dismissAll() {
        handler.sendEmptyMessage(handler.whatDismissAll())
    }

    override fun updateSetting(prop: SettingsKey)  {
        // Sends a single key under whatSaveSetting, while updateSettings sends a whole list under
        // a separate code.
        handler.sendMessage(handler.obtainMessage(handler.whatSaveSetting(),prop))
    }

    override fun showParentalGate(onVerifiedResult: CallbackResult<Boolean>) {
        handler.sendMessage(handler.obtainMessage(handler.whatShowParentalGate(),onVerifiedResult))
    }

    override fun clearCache() {
        handler.sendEmptyMessage(handler.whatClearCache())
    }

    override fun setRegion(leaderboardId: String?) {
        // A null leaderboardId is passed through unchanged as the message object.
        handler.sendMessage(handler.obtainMessage(handler.whatSetRegion(),leaderboardId))
    }

    override fun startRound() {
        handler.sendEmptyMessage(handler.whatStartRound())
    }

    override fun logEvent(event: AnalyticsEvent) {
        handler.sendMessage(handler.obtainMessage(handler.whatLogEvent(),event))
    }

    override fun purchaseItem(itemType: ItemType) {
        handler.sendMessage(handler.obtainMessage(handler.whatPurchaseItem(),itemType))
    }

    override fun hideBanner() {
        handler.sendEmptyMessage(handler.whatHideBanner())
    }

    override fun removeNetObserver(netConnInfo: NetConnectionObserverInfo<Any?>) {
        // Uses whatNetConnectionChanged rather than the whatNetConnectionInfo code that
        // addNetObserver uses, so the handler's meaning for that code decides what happens to the
        // observer.
        handler.sendMessage(handler.obtainMessage(handler.whatNetConnectionChanged(),netConnInfo))
    }

    override fun resume() {
        handler.sendEmptyMessage(handler.whatResume())
    }

    override fun submitLeaderboardScore(leaderboardId: String, intValue: Int) {
        // Whether the block below runs on the handler depends on this post result.
        val queued = handler.post {
            submitScore(leaderboardId,intValue)
        }
        // Runs directly when the handler does not accept the task
        if(!queued) {
            // Repeats submitScore inline: the score is widened to Long and submitted under both
            // the leaderboard id and the profile id on the caller's thread.
            val score = intValue.toLong()
            GameSession.getInstance().gameLogic.submitScore(leaderboardId, score)
            GameSession.getInstance().gameLogic.submitScore(PlayerProfile.getInstance().id, score)
        }
    }

    override fun showRewardedAd(onResult: CallbackResult<ServiceResultState>) {
        handler.sendMessage(handler.obtainMessage(handler.whatShowRewardedAd(),onResult))
    }

    override fun showAd(adType: AdType) {
        // arg2 is fixed at 0, so this sends the same message as showAd(adType, false).
        handler.sendMessage(handler.obtainMessage(handler.whatShowAd(),adType.value,0))
    }

    override fun checkPlayServices(showErrorDialog: Boolean, onResult: CallbackResult<GoogleServicesResult>) {
        // The error-dialog flag is encoded as 1 or 0 in arg1, with the result callback as the
        // message object.
        handler.sendMessage(handler.obtainMessage(handler.whatCheckPlayServices(),if (showErrorDialog) 1 else 0,0,onResult))
    }

    override fun updateSettings(props: List<SettingsKey>) {
        // The list is sent as a single message object, so an empty list still produces one
        // message.
        handler.sendMessage(handler.obtainMessage(handler.whatUpdateSettings(),props))
    }

    override fun checkAuth(onDisplayRes: CallbackResult<Boolean>) {
        handler.sendMessage(handler.obtainMessage(handler.whatCheckAuth(),onDisplayRes))
    }

    override fun showShareSheet(s: String?) {
        // A null text is sent as the message object just like a non-null one; the receiver has to
        // accept null.
        handler.sendMessage(handler.obtainMessage(handler.whatShowShareSheet(),s))
    }

    override fun fetchPlayerName(onResult: CallbackResult<String>) {
        handler.sendMessage(handler.obtainMessage(handler.whatFetchPlayerName(),onResult))
    }

    override fun setPlayerName(username: String) {
        // The name is forwarded unchecked, and any validation is up to the handler.
        handler.sendMessage(handler.obtainMessage(handler.whatSetPlayerName(),username))
    }

    override fun fetchAuthStepStates(onResult: CallbackResult<Map<OnlineAuthDialog.AuthStep, Boolean>>) {
        handler.sendMessage(handler.obtainMessage(handler.whatFetchAuthStepStates(),onResult))
    }

    override fun restorePurchases() {
        handler.sendEmptyMessage(handler.whatRestorePurchases())
    }

    override fun loadFriends(onResult: (List<String>) -> Unit) {
        handler.sendMessage(handler.obtainMessage(handler.whatLoadFriends(),onResult))
    }

    override fun pause() {
        handler.sendEmptyMessage(handler.whatPause())
    }

    override fun setMusicEnabled(enabled: Boolean) {
        // The flag travels as 1 or 0 in arg1.
        handler.sendMessage(handler.obtainMessage(handler.whatSetMusicEnabled(), if (enabled) 1 else 0, 0))
    }

    override fun checkPremium(onDisplayRes: CallbackResult<Boolean>) {
        handler.sendMessage(handler.obtainMessage(handler.whatCheckPremium(),onDisplayRes))
    }

    override fun setLanguage(lang: String) {
        handler.sendMessage(handler.obtainMessage(handler.whatSetLanguage(), lang))
    }

    override fun showAd(adType: AdType, show: Boolean) {
        // Same message as showAd(adType); arg2 is 1 when the ad is to be shown now.
        handler.sendMessage(handler.obtainMessage(handler.whatShowAd(), adType.value, if (show) 1 else 0))
    }

    override fun checkNetwork(callback: CallbackResult<Boolean>) {
        handler.sendMessage(handler.obtainMessage(handler.whatCheckNetwork(), callback))
    }

    override fun setup() {
        handler.sendEmptyMessage(handler.whatSetup())
    }

    override fun start() {
        handler.sendEmptyMessage(handler.whatStart())
    }

    override fun setUserConsent(agreed: Boolean) {
        // true is sent as 1 and false as 0 in arg1, with arg2 unused at 0.
        handler.sendMessage(handler.obtainMessage(handler.whatSetUserConsent(), if (agreed) 1 else 0, 0))
    }

    override fun openStorePage() {
        handler.sendEmptyMessage(handler.whatOpenStorePage())
    }

    override fun openMoreGames() {
        handler.sendEmptyMessage(handler.whatOpenMoreGames())
    }

    override fun openRecommendedApp() {
        handler.sendEmptyMessage(handler.whatOpenRecommendedApp())
    }

    override fun openEmail() {
        handler.sendEmptyMessage(handler.whatOpenEmail())
    }

    override fun openTelegram() {
        handler.sendEmptyMessage(handler.whatOpenTelegram())
    }

    override fun showLeaderboard(leaderboardId: String?) {
        // As with setRegion, a null id is passed as the message object unchanged.
        handler.sendMessage(handler.obtainMessage(handler.whatShowLeaderboard(), leaderboardId))
    }

    override fun fetchPosition(callback: CallbackResult<String?>) {
        // The callback's type allows a null string, so the handler may report no position.
        handler.sendMessage(handler.obtainMessage(handler.whatFetchPosition(), callback))
    }

    override fun syncProfile() {
        handler.sendEmptyMessage(handler.whatSyncProfile())
    }

    override fun startConnection(callback: CallbackResult<Boolean>) {
        // The callback travels as the message object, and its Boolean result comes back later,
        // when the handler completes the connection attempt.
        handler.sendMessage(handler.obtainMessage(handler.whatStartConnection(), callback))
    }

    override fun queryProducts() {
        // Sends the code with no arguments and no callback, so this call returns no result to the
        // caller.
        handler.sendEmptyMessage(handler.whatQueryProducts())
    }
}
