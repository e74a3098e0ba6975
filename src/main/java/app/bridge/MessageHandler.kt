/*
 * Turns each message's code into one platform action. A sender gets the code from the matching
 * what* function, puts flags in arg1 and arg2 (1 means true) and a payload or a callback in obj,
 * and posts the message here. handleMessage casts obj to the type its code expects and answers
 * through that callback. Dialogs opened here are tracked in openDialogs so DISMISS_ALL can close
 * them. Ads, sharing and outside intents record GameSettings.lastAction so the game can tell why
 * it was paused, and each closed fullscreen ad loads the next one.
 */
package app.bridge

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.widget.EditText
import app.achievements.PlayerProfile
import app.ads.PremiumCheck
import app.ads.ServiceManager
import app.ads2.AdFormat
import app.constants.AdType
import app.constants.AnalyticsEvent
import app.constants.SettingsKey
import app.game.GameSettings
import app.game.LastAction
import app.game.packageName
import app.game.ticTacToePackage
import app.platform.Logger
import app.services.GoogleServicesResult
import app.unlock.OnlineAuthDialog
import billing.ItemType
import com.veldenix.connect4fourinarowfourinaline.R
import com.veldenix.connect4fourinarowfourinaline.android.AndroidLauncher
import com.veldenix.connect4fourinarowfourinaline.android.api.ConsentUMP
import com.veldenix.lib.ads.AdEvents
import com.veldenix.lib.ads.AdManager
import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import com.veldenix.shared.corebridge.ServiceResultState
import com.veldenix.shared.sam.AuthListener
import com.veldenix.shared.sam.CallbackResult
import gameservices.GameSession
import helpers.ConsentHelper
import purchase.PurchaseManager
import java.util.Random

/**
 * Carries out on Android, on the main thread, every message MessageSender sends for the game
 * (see AppBridge): Play Games, billing, ads, consent, links and intents, network observers.
 * Answers go back through the callbacks in the messages; the game posts its UI work itself.
 */
class MessageHandler(private val launcher: AndroidLauncher, private val adManager: AdManager) :
    Handler(Looper.getMainLooper()) {

    /**
     * Message codes. Each must differ from the others and from
     * GameSession.WHAT_ACHIEVEMENTS_LOADED, which handleMessage also handles, because the when
     * takes the first branch that matches.
     */
    private companion object {
        const val REQUEST_CONSENT = 1
        const val SHOW_RATE_DIALOG = 2
        const val REPORT_ERROR = 3
        const val NET_CONNECTION_INFO = 4
        const val NET_CONNECTION_CHANGED = 5
        const val SET_PLAYER_PROFILES = 6
        const val SET_FRIEND_STATUSES = 7
        const val SET_AUTH_LISTENER = 8
        const val SIGN_OUT = 9
        const val SHOW_AWARDS = 10
        const val SET_AD_SHOWN = 11
        const val SET_BOOLEAN_FLAG = 12
        const val OPEN_PROFILE = 13
        const val LOAD_UNLOCKED_ITEMS = 14
        const val OPEN_SHOP = 15
        const val DISMISS_ALL = 16
        const val SAVE_SETTING = 17
        const val UPDATE_SETTINGS = 18
        const val SHOW_PARENTAL_GATE = 19
        const val CLEAR_CACHE = 20
        const val SET_REGION = 21
        const val START_ROUND = 22
        const val LOG_EVENT = 23
        const val PURCHASE_ITEM = 24
        const val HIDE_BANNER = 25
        const val RESUME = 26
        const val PAUSE = 27
        const val SHOW_REWARDED_AD = 28
        const val SHOW_AD = 29
        const val CHECK_PLAY_SERVICES = 30
        const val CHECK_AUTH = 31
        const val SHOW_SHARE_SHEET = 32
        const val FETCH_PLAYER_NAME = 33
        const val SET_PLAYER_NAME = 34
        const val FETCH_AUTH_STEP_STATES = 35
        const val RESTORE_PURCHASES = 36
        const val LOAD_FRIENDS = 37
        const val SET_MUSIC_ENABLED = 38
        const val CHECK_PREMIUM = 39
        const val SET_LANGUAGE = 40
        const val CHECK_NETWORK = 41
        const val SETUP = 42
        const val START = 43
        const val SET_USER_CONSENT = 44
        const val OPEN_STORE_PAGE = 45
        const val OPEN_MORE_GAMES = 46
        const val OPEN_RECOMMENDED_APP = 47
        const val OPEN_EMAIL = 48
        const val OPEN_TELEGRAM = 49
        const val SHOW_LEADERBOARD = 50
        const val FETCH_POSITION = 51
        const val SYNC_PROFILE = 52
        const val START_CONNECTION = 53
        const val QUERY_PRODUCTS = 54

        /**
         * SET_MUSIC_ENABLED stores its flag under this key, in the same preferences file as
         * SET_BOOLEAN_FLAG.
         */
        const val KEY_MUSIC_ENABLED = "musicEnabled"
    }

    /**
     * The platform dialogs on screen, for dismissAll.
     */
    private val openDialogs = ArrayList<Dialog>()
    /**
     * Draws the two factors of the parental gate question.
     */
    private val random = Random()

    /**
     * The codes stay private. Senders read them through these functions, so a message and its
     * branch in handleMessage always use the same number.
     */
    fun whatRequestConsent() = REQUEST_CONSENT
    fun whatShowRateDialog() = SHOW_RATE_DIALOG
    fun whatReportError() = REPORT_ERROR
    fun whatNetConnectionInfo() = NET_CONNECTION_INFO
    fun whatNetConnectionChanged() = NET_CONNECTION_CHANGED
    fun whatSetPlayerProfiles() = SET_PLAYER_PROFILES
    fun whatSetFriendStatuses() = SET_FRIEND_STATUSES
    fun whatSetAuthListener() = SET_AUTH_LISTENER
    fun whatSignOut() = SIGN_OUT
    fun whatShowAwards() = SHOW_AWARDS
    fun whatSetAdShown() = SET_AD_SHOWN
    fun whatSetBooleanFlag() = SET_BOOLEAN_FLAG
    fun whatOpenProfile() = OPEN_PROFILE
    fun whatLoadUnlockedItems() = LOAD_UNLOCKED_ITEMS
    fun whatOpenShop() = OPEN_SHOP
    fun whatDismissAll() = DISMISS_ALL
    fun whatSaveSetting() = SAVE_SETTING
    fun whatUpdateSettings() = UPDATE_SETTINGS
    fun whatShowParentalGate() = SHOW_PARENTAL_GATE
    fun whatClearCache() = CLEAR_CACHE
    fun whatSetRegion() = SET_REGION
    fun whatStartRound() = START_ROUND
    fun whatLogEvent() = LOG_EVENT
    fun whatPurchaseItem() = PURCHASE_ITEM
    fun whatHideBanner() = HIDE_BANNER
    fun whatResume() = RESUME
    fun whatPause() = PAUSE
    fun whatShowRewardedAd() = SHOW_REWARDED_AD
    fun whatShowAd() = SHOW_AD
    fun whatCheckPlayServices() = CHECK_PLAY_SERVICES
    fun whatCheckAuth() = CHECK_AUTH
    fun whatShowShareSheet() = SHOW_SHARE_SHEET
    fun whatFetchPlayerName() = FETCH_PLAYER_NAME
    fun whatSetPlayerName() = SET_PLAYER_NAME
    fun whatFetchAuthStepStates() = FETCH_AUTH_STEP_STATES
    fun whatRestorePurchases() = RESTORE_PURCHASES
    fun whatLoadFriends() = LOAD_FRIENDS
    fun whatSetMusicEnabled() = SET_MUSIC_ENABLED
    fun whatCheckPremium() = CHECK_PREMIUM
    fun whatSetLanguage() = SET_LANGUAGE
    fun whatCheckNetwork() = CHECK_NETWORK
    fun whatSetup() = SETUP
    fun whatStart() = START
    fun whatSetUserConsent() = SET_USER_CONSENT
    fun whatOpenStorePage() = OPEN_STORE_PAGE
    fun whatOpenMoreGames() = OPEN_MORE_GAMES
    fun whatOpenRecommendedApp() = OPEN_RECOMMENDED_APP
    fun whatOpenEmail() = OPEN_EMAIL
    fun whatOpenTelegram() = OPEN_TELEGRAM
    fun whatShowLeaderboard() = SHOW_LEADERBOARD
    fun whatFetchPosition() = FETCH_POSITION
    fun whatSyncProfile() = SYNC_PROFILE
    fun whatStartConnection() = START_CONNECTION
    fun whatQueryProducts() = QUERY_PRODUCTS

    /**
     * Only the raw class of each obj cast is checked. A function or callback with the wrong type
     * arguments fails later, when it is called.
     */
    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(msg: Message) {
        // Read once for every message, and used by the Play Games branches.
        val session = GameSession.instance
        when (msg.what) {
            REQUEST_CONSENT -> {
                val onResult = msg.obj as (Boolean) -> Unit
                // The consent form's outcome goes straight to the game's callback.
                ConsentUMP().showConsentUMP(launcher) { onResult(it) }
            }
            // The Play in-app review library is not part of this build, so no review can be
            // requested: the game then shows its own rating dialog.
            SHOW_RATE_DIALOG -> ServiceManager.getInstance().onResultInAppRateDialog(false)
            REPORT_ERROR -> Logger.logError(msg.obj as Throwable)
            NET_CONNECTION_INFO -> {
                val info = msg.obj as NetConnectionObserverInfo<*>
                // From API 24 (N) the observer stays registered and hears every change. Older
                // systems get one answer with the current state and register nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    launcher.netObserverManager.addObserver(info)
                } else {
                    info.callbackResult.onResult(launcher.isNetworkConnected())
                }
            }
            // Nothing was registered below API 24, so there is nothing to remove there.
            NET_CONNECTION_CHANGED -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                launcher.netObserverManager.removeObserver(msg.obj as NetConnectionObserverInfo<*>)
            }
            // Logged only; these payloads are not applied.
            SET_PLAYER_PROFILES, SET_FRIEND_STATUSES -> Logger.logDebug("MessageHandler ${msg.what}: ${msg.obj}")
            SET_AUTH_LISTENER -> launcher.authListener = msg.obj as AuthListener
            SIGN_OUT -> session.signOut()
            SHOW_AWARDS -> session.achievements.show()
            SET_AD_SHOWN -> {
                // arg1 carries an AdType value, and arg2 == 1 means show. For example, arg1 =
                // banner with arg2 = 0 hides the banner, while an interstitial with arg2 = 0 does
                // nothing.
                val format = adFormat(msg.arg1)
                if (msg.arg2 == 1) {
                    showAd(format, null)
                } else if (format == AdFormat.BANNER) {
                    adManager.hideBanner()
                }
            }
            // obj is the preference key and arg1 == 1 stores true. apply() writes in the
            // background, so a later read in this process already sees the new value.
            SET_BOOLEAN_FLAG -> preferences().edit().putBoolean(msg.obj as String, msg.arg1 == 1).apply()
            OPEN_PROFILE -> session.showProfile()
            // No unlocked items are loaded, so the callback gets an empty map at once.
            LOAD_UNLOCKED_ITEMS -> (msg.obj as (Map<String, Any>) -> Unit).invoke(emptyMap())
            OPEN_SHOP, START_ROUND, CLEAR_CACHE -> Logger.logDebug("MessageHandler ${msg.what}: nothing to do")
            // The copy is iterated because each dialog's dismiss listener removes it from
            // openDialogs.
            DISMISS_ALL -> ArrayList(openDialogs).forEach { it.dismiss() }
            SAVE_SETTING -> saveSetting(msg.obj as SettingsKey)
            // Each key goes through the same path as SAVE_SETTING, in list order.
            UPDATE_SETTINGS -> (msg.obj as List<SettingsKey>).forEach { saveSetting(it) }
            SHOW_PARENTAL_GATE -> showParentalGate(msg.obj as CallbackResult<Boolean>)
            SET_REGION -> Logger.logDebug("MessageHandler region = ${msg.obj}")
            // No analytics SDK is part of this build: events go to the log.
            LOG_EVENT -> (msg.obj as AnalyticsEvent).let { Logger.logInfo("event ${it.name} (${it.value})") }
            PURCHASE_ITEM -> PurchaseManager.purchaseItem(msg.obj as ItemType)
            HIDE_BANNER -> adManager.hideBanner()
            RESUME -> adManager.resume()
            PAUSE -> adManager.pause()
            // Only this path passes a callback, so only rewarded ads requested this way report an
            // outcome to the game.
            SHOW_REWARDED_AD -> showAd(AdFormat.REWARDED, msg.obj as CallbackResult<ServiceResultState>)
            SHOW_AD -> {
                val format = adFormat(msg.arg1)
                // arg2 == 1 shows the ad now. Any other value only preloads that format.
                if (msg.arg2 == 1) showAd(format, null) else adManager.loadAds(setOf(format))
            }
            CHECK_PLAY_SERVICES -> launcher.checkGooglePlayServices(msg.arg1 == 1, true,
                msg.obj as CallbackResult<GoogleServicesResult>)
            CHECK_AUTH -> {
                // The forwarding listener replaces any listener set by SET_AUTH_LISTENER. Later
                // sign-in results also reach this callback.
                val callback = msg.obj as CallbackResult<Boolean>
                launcher.authListener = object : AuthListener {
                    override fun onSignInResult(signInResult: Boolean) {
                        callback.onResult(signInResult)
                    }
                }
                launcher.signInInteractively()
            }
            SHOW_SHARE_SHEET -> share(msg.obj as String?)
            // Answered synchronously from the session's current player name.
            FETCH_PLAYER_NAME -> (msg.obj as CallbackResult<String>).onResult(session.playerName)
            SET_PLAYER_NAME -> launcher.setPlayerName(msg.obj as String)
            // Each step is checked now, on this thread, before the map is built.
            FETCH_AUTH_STEP_STATES -> (msg.obj as CallbackResult<Map<OnlineAuthDialog.AuthStep, Boolean>>).onResult(
                mapOf(
                    OnlineAuthDialog.AuthStep.Network to launcher.isNetworkAvailable(),
                    OnlineAuthDialog.AuthStep.GooglePlayGames to
                            (session.checkAvailability(false) == GoogleServicesResult.SUCCEED),
                    OnlineAuthDialog.AuthStep.GoogleAccountAuth to session.isSignedIn()
                )
            )
            RESTORE_PURCHASES -> PurchaseManager.refresh()
            LOAD_FRIENDS -> (msg.obj as (List<String>) -> Unit).invoke(emptyList())
            SET_MUSIC_ENABLED -> preferences().edit().putBoolean(KEY_MUSIC_ENABLED, msg.arg1 == 1).apply()
            CHECK_PREMIUM -> (msg.obj as CallbackResult<Boolean>).onResult(PremiumCheck.hasPremium)
            // Both rebuild the ads' user profile, so language or profile changes reach ad
            // targeting.
            SET_LANGUAGE, SYNC_PROFILE -> AdEvents.userProfile = launcher.createUserProfile()
            CHECK_NETWORK -> (msg.obj as CallbackResult<Boolean>).onResult(launcher.isNetworkAvailable())
            SETUP -> {
                // Consent is applied to the ads before the profile is rebuilt and before START
                // loads any ad.
                ConsentHelper.instance.applyToAds()
                AdEvents.userProfile = launcher.createUserProfile()
            }
            // START loads the ad types the launcher lists; SETUP is expected to have run first.
            START -> adManager.loadAds(launcher.adTypesToLoadSet)
            SET_USER_CONSENT -> ConsentHelper.instance.setUserConsent(msg.arg1 == 1)
            OPEN_STORE_PAGE -> openStorePage(packageName)
            OPEN_MORE_GAMES -> {
                val links = ServiceManager.getInstance().linksConfigManager.linksConfig
                // The in-app store address is used when the links config asks for it. The browser
                // address is always the fallback, so when it is already the first choice a failure
                // tries it twice.
                openUri(if (links.isUseMoreGamesInnerMarket) links.uriMoreGamesInnerMarket else links.uriMoreGamesBrowser,
                    links.uriMoreGamesBrowser)
            }
            OPEN_RECOMMENDED_APP -> openStorePage(ticTacToePackage)
            // Opens a mail app addressed to the contact address, with the app name as subject.
            OPEN_EMAIL -> startOutside(Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + launcher.getString(R.string.contact_email)))
                .putExtra(Intent.EXTRA_SUBJECT, launcher.getString(R.string.app_name)))
            // No fallback, so if no app takes this address it is only logged.
            OPEN_TELEGRAM -> openUri(launcher.getString(R.string.contact_telegram), null)
            SHOW_LEADERBOARD -> session.leaderboards.show(msg.obj as String?)
            // The stand-in Play Games service has one player, so a player with a score is first.
            FETCH_POSITION -> (msg.obj as CallbackResult<String?>).onResult(
                if (session.gameLogic.getScore(PlayerProfile.getInstance().id) != null) "1" else null)
            // Billing needs the network; how the connection ends reaches the shop through the
            // purchase listener (prices, or onConnectionError).
            START_CONNECTION -> {
                // The callback reports whether a connection was started. Offline it gets false and
                // billing is not touched.
                val connectable = launcher.isNetworkAvailable()
                if (connectable) {
                    PurchaseManager.startConnection()
                }
                (msg.obj as CallbackResult<Boolean>).onResult(connectable)
            }
            QUERY_PRODUCTS -> PurchaseManager.notifyProductsLoaded()
            // The loaded achievement states are handed to the player profile through Logger.post,
            // not called directly from this branch.
            GameSession.WHAT_ACHIEVEMENTS_LOADED -> {
                val loaded = msg.obj as Map<String, Boolean>
                Logger.post { PlayerProfile.getInstance().onLoadCurrentServerRank(loaded) }
            }
            else -> super.handleMessage(msg)
        }
    }

    /**
     * A private preferences file read and written only by the flag branches of this handler.
     */
    private fun preferences() = launcher.getSharedPreferences("platform_flags", Context.MODE_PRIVATE)

    /**
     * Any value other than banner or rewarded, unknown ones included, is treated as an
     * interstitial.
     */
    private fun adFormat(adTypeValue: Int): AdFormat = when (adTypeValue) {
        AdType.BANNER.value -> AdFormat.BANNER
        AdType.REWARDED.value -> AdFormat.REWARDED
        else -> AdFormat.INTERSTITIAL
    }

    /**
     * A fullscreen ad marks AD_FULLSCREEN_SHOWING while it is on screen and the next one is loaded
     * after it closes. result gets the rewarded outcome.
     */
    private fun showAd(format: AdFormat, result: CallbackResult<ServiceResultState>?) {
        // Set per call by onRewarded and read when the ad closes. An ad closed before its reward
        // reports INTERRUPTED.
        var rewarded = false
        adManager.showAd(format, object : AdManager.AdListener {
            override fun onAdShown(format: AdFormat) {
                // Banners do not set the fullscreen mark, so showing one leaves lastAction as it
                // is.
                if (format != AdFormat.BANNER) {
                    GameSettings.setLastAction(LastAction.AD_FULLSCREEN_SHOWING)
                }
            }

            override fun onRewarded(format: AdFormat) {
                rewarded = true
            }

            override fun onAdClosed(format: AdFormat) {
                // Cleared only if the mark is still this one, so an action recorded while the ad
                // was up (SHARE, OUTSIDE_APP) is kept.
                if (GameSettings.lastAction == LastAction.AD_FULLSCREEN_SHOWING) {
                    GameSettings.setLastAction(null)
                }
                // Loads the same format again so the next request has an ad ready.
                adManager.loadAds(setOf(format))
                result?.onResult(if (rewarded) ServiceResultState.SUCCESS else ServiceResultState.INTERRUPTED)
            }

            // A failure reports UNAVAILABLE and does not reload.
            override fun onAdFailed(format: AdFormat) {
                result?.onResult(ServiceResultState.UNAVAILABLE)
            }
        })
    }

    /**
     * Settings travel as analytics user properties; no analytics SDK is part of this build, so
     * they go to the log. The language also goes into the ads' targeting data.
     */
    private fun saveSetting(key: SettingsKey) {
        Logger.logInfo("user property ${key.key} = ${key.value}")
        if (key == SettingsKey.LANGUAGE) {
            AdEvents.userProfile = launcher.createUserProfile()
        }
    }

    /**
     * A question only an adult answers easily (a product of two numbers). Passing it is stored,
     * so the gate is not asked again.
     */
    private fun showParentalGate(callback: CallbackResult<Boolean>) {
        // Both factors fall in 3..9, so the answer is 9..81. For example, a = 4 and b = 7 expects
        // "28"; " 28 " passes after trim, but "028" fails the string compare.
        val a = 3 + random.nextInt(7)
        val b = 3 + random.nextInt(7)
        val input = EditText(launcher)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        // Pressing a button also dismisses the dialog. The button handler runs first and sets this
        // flag, so the dismiss listener's answer(false) is dropped and the callback runs exactly
        // once.
        var answered = false
        val answer = { passed: Boolean ->
            if (!answered) {
                answered = true
                if (passed) {
                    GameSettings.setParentalGateShown(true)
                }
                callback.onResult(passed)
            }
        }
        // Back or a touch outside closes the dialog without a button and reaches answer(false)
        // through the dismiss listener.
        val dialog = AlertDialog.Builder(launcher)
            .setTitle(R.string.parental_gate_title)
            .setMessage(launcher.getString(R.string.parental_gate_question, a, b))
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> answer(input.text.toString().trim() == (a * b).toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> answer(false) }
            .create()
        // Any close that no button answered counts as a failed gate.
        show(dialog) { answer(false) }
    }

    /**
     * Shows a platform dialog that dismissAll can close; onDismiss runs however it closes.
     */
    private fun show(dialog: Dialog, onDismiss: () -> Unit) {
        // The listener is set before show(), so every close, including one from DISMISS_ALL,
        // removes the dialog from the list and runs onDismiss.
        openDialogs.add(dialog)
        dialog.setOnDismissListener {
            openDialogs.remove(dialog)
            onDismiss()
        }
        dialog.show()
    }

    private fun share(text: String?) {
        // With no text, the shared message is the string resource filled with this app's store
        // address.
        val shareText = text ?: launcher.getString(R.string.share_text, "https://play.google.com/store/apps/details?id=$packageName")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, shareText)
        // Marked before the chooser starts, and it stays marked even if no activity is found.
        GameSettings.setLastAction(LastAction.SHARE)
        try {
            launcher.startActivity(Intent.createChooser(send, null))
        } catch (e: ActivityNotFoundException) {
            Logger.logError(e)
        }
    }

    /**
     * Tries the store app's market scheme first, then the same page over https.
     */
    private fun openStorePage(appPackage: String) {
        openUri("market://details?id=$appPackage", "https://play.google.com/store/apps/details?id=$appPackage")
    }

    /**
     * Opens the address in the app that takes it, else the fallback (a browser address).
     */
    private fun openUri(uri: String, fallback: String?) {
        // The fallback is tried only when the first intent finds no activity. The fallback's own
        // result is not checked.
        if (!startOutside(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) && fallback != null) {
            startOutside(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)))
        }
    }

    /**
     * Starts another app, marking OUTSIDE_APP so the game treats the stop as a visit.
     */
    private fun startOutside(intent: Intent): Boolean {
        // Set before the attempt, so a failed start still leaves OUTSIDE_APP recorded.
        GameSettings.setLastAction(LastAction.OUTSIDE_APP)
        return try {
            launcher.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.logError(e)
            false
        }
    }
}
