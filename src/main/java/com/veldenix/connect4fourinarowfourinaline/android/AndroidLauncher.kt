/*
 * Hosts the libGDX game as an Android activity. onCreate builds a full-screen RelativeLayout,
 * creates the ad manager and the message, multiplayer and ad bridges, and hands them to GameApp.
 * Only when the game view exists does it then set the screen size, game services, consent,
 * purchases and the network observer. GameSession reports sign-in results through the Listener
 * callbacks, which answer the pending authListener once and then clear it. Uncaught exceptions go
 * to an error screen and the process is ended, while onStart, onResume and onStop reconnect
 * services, drive the network observer and may stop multiplayer.
 */
package com.veldenix.connect4fourinarowfourinaline.android

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import app.GameApp
import base.BaseGameActivity
import app.checker.BoardLayout
import app.bridge.AdBridge
import app.bridge.MessageHandler
import app.bridge.MessageSender
import app.bridge.MultiPlayerNetFacade
import app.bridge.NetObserverManager
import callbacks.ErrorListener
import com.veldenix.connect4fourinarowfourinaline.R
import com.veldenix.connect4fourinarowfourinaline.android.utils.Binder
import com.veldenix.lib.ads.AdManager
import com.veldenix.shared.sam.AuthListener
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.google.android.ump.ConsentInformation
import app.ads.SceneManager
import app.ads.ServiceManager
import gameservices.GameSession
import helpers.ConsentHelper
import helpers.SignInHelper
import app.ads2.AdFormat
import app.ads2.UserProfile
import app.ads2.toLanguageCode
import purchase.PurchaseManager
import app.services.GoogleServicesResult
import app.game.GameSettings
import app.game.Lang
import app.game.LastAction
import app.achievements.LeaderboardManager
import app.achievements.PlayerProfile
import util.LifecycleHelper
import app.platform.Logger
import util.XmlMapReader
import java.util.EnumSet

class AndroidLauncher : BaseGameActivity(), GameSession.Listener, ErrorListener {

    companion object {

        /**
         * Installed as the default handler for every thread. It logs the throwable, then
         * launchErrorActivity shows the error screen and ends the process.
         */
        private fun handleUncaughtException(launcher: AndroidLauncher, thread: Thread, e: Throwable) {
            Logger.logError(e)
            launcher.launchErrorActivity(e)
        }

        /**
         * The signature matches DialogInterface.OnClickListener so showAlertDialog can wrap it in
         * a lambda. Both parameters are ignored.
         */
        private fun exitApp(di: DialogInterface, v: Int) {
            System.exit(0)
        }

        /**
         * Kept static so signInInteractively can pass it to runOnUiThread as a function reference.
         */
        private fun signInFromUi() {
            GameSession.instance.signIn()
        }
    }

    /**
     * The four bridges are created in onCreate and passed to GameApp. Reading any of them before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var multiplayerApiManager: MultiPlayerNetFacade
    private lateinit var serviceApiHandler: MessageHandler
    private lateinit var serviceApiManager: MessageSender
    private lateinit var remoteConfigManager: AdBridge

    private lateinit var layoutContainer: RelativeLayout
    /**
     * Assigned only on API 24+ by setupNetworkObserver. Each read sits behind the same SDK check.
     */
    lateinit var netObserverManager: NetObserverManager
    lateinit var adManager: AdManager
    /**
     * After onCreate this holds only INTERSTITIAL.
     */
    lateinit var adTypesToLoadSet: HashSet<AdFormat>
    lateinit var consentInfoUMP: ConsentInformation

    private var gameInstance: GameApp? = null

    /**
     * Pending receiver for one sign-in request. Every outcome except a retryable failure reports
     * to it and then sets it to null, so a later event with no new listener reports nothing.
     */
    var authListener: AuthListener? = null

    /**
     * Null when createGameView returns null. In that case onCreate skips screen size, game
     * services and the network observer.
     */
    private var gameView: View? = null

    /**
     * getRealMetrics measures the whole display, including areas taken by system bars. BoardLayout
     * therefore gets the physical pixel size, density and both dpi values.
     */
    private fun initScreenSize() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        BoardLayout.setScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density, displayMetrics.xdpi, displayMetrics.ydpi)
    }

    private fun installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable -> handleUncaughtException(this@AndroidLauncher, t, e) }
    }

    /**
     * GameSession is initialized before ids are set on its leaderboards and achievements. Each XML
     * map may be null, and then its setter is skipped.
     */
    private fun initGameServices() {
        GameSession.instance.initialize(this, GameSession.AccountType.PLAY_GAMES_ACC,
                EnumSet.of(GameSession.Scope.ACHIEVEMENTS, GameSession.Scope.LEADERBOARD))

        val appContext = applicationContext
        val leaderboards = XmlMapReader.read(appContext, R.xml.leaderboards)

        if (leaderboards != null) {
            LeaderboardManager.initialize(leaderboards)
            // Only keys are passed as ids. The full map goes to LeaderboardManager.
            GameSession.instance.leaderboards.setIds(leaderboards.keys.toTypedArray<String>())
        }

        val achievements = XmlMapReader.read(appContext, R.xml.achievements)

        if (achievements != null) {
            GameSession.instance.achievements.setAchievementIds(achievements.keys.toTypedArray<String>())
        }

        val inc_achievements = XmlMapReader.read(appContext, R.xml.inc_achievements)

        if (inc_achievements != null) {
            GameSession.instance.achievements.setIncrementalIds(inc_achievements.keys.toTypedArray<String>())
        }

        // The merged map reaches PlayerProfile only when both files load. With Kotlin's map plus,
        // the right-hand side wins on duplicate keys: if "x" is in both maps, the value from
        // achievements is kept.
        if (achievements != null && inc_achievements != null) {
            PlayerProfile.getInstance().setAchievements(inc_achievements + achievements)
        }

        ConsentHelper.instance.setup(appContext)
        ConsentHelper.instance.setEnabled(true)

        // Needs serviceApiHandler, which onCreate creates before it calls this method.
        val storage = GameSession.instance.achievements
        storage.setHandler(serviceApiHandler)
        PurchaseManager.initialize(this, ServiceManager.getInstance().purchaseListener)
    }

    private fun setupNetworkObserver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Started in onResume; before that (onStart) isNetworkAvailable asks ConnectivityManager.
            netObserverManager = NetObserverManager(this)
        }
    }

    /**
     * Picks an error text by inspecting the throwable.
     */
    private fun launchErrorActivity(e: Throwable) {
        val message = e.message

        val msg: String = when {
            message != null && message.contains("Libgdx requires OpenGL ES 2.0") -> {
                getString(R.string.dialog_error_opengl)
            }
            // && binds tighter than ||, so this branch means: the message mentions eglSwapBuffers,
            // or the cause is OutOfMemoryError. For example, a null message with an
            // OutOfMemoryError cause gives the low-memory text. Only the cause is checked, so an
            // OutOfMemoryError thrown directly with another message falls to the main text.
            message != null && message.contains("eglSwapBuffers") || e.cause is OutOfMemoryError -> {
                getString(R.string.dialog_error_low_memory)
            }
            else -> {
                getString(R.string.dialog_error_main)
            }
        }

        val title: String = getString(R.string.dialog_error_title)
        val errorIntent = Intent(this, ErrorActivity::class.java).apply {
            putExtra("EXCEPTION_TITLE", title)
            putExtra("EXCEPTION_MSG", msg)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }

        // The error activity is requested before the process is killed, because nothing after
        // killProcess runs here.
        startActivity(errorIntent)
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    /**
     * isPhoneDevice is evaluated again on each call.
     */
    override fun createUserProfile(): UserProfile {
        return UserProfile(GameSettings.age, GameSettings.gender, toLanguageCode(Lang.code), Lang.countryIso, isPhoneDevice())
    }

    /**
     * Returns true when the phone type is NONE. It also returns true when the masked screen-layout
     * size is at least LARGE and BoardLayout.isLargeScreen() agrees. A GSM device with a normal
     * screen returns false. Any exception, such as a failed cast, also gives false.
     */
    fun isPhoneDevice(): Boolean {
        var isPhone = false
        try {
            val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // no telephony, or a large screen that the board layout treats as large
            if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_NONE
                    || resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE && BoardLayout.isLargeScreen()) {
                isPhone = true
            }
        } catch (e: Exception) {
        }
        return isPhone
    }

    /**
     * The callback runs exactly once, on the calling thread, on either branch. With checkNetwork
     * false the network test is skipped.
     */
    fun checkGooglePlayServices(showErrorDialog: Boolean, checkNetwork: Boolean, callback: CallbackResult<GoogleServicesResult>) {
        Logger.logDebug("start isGooglePlayServicesAvailable isShowError = $showErrorDialog")

        if (checkNetwork && !isNetworkAvailable()) {
            if (showErrorDialog) {
                val message = getString(R.string.error_connection)
                showInfoDialog(message)
            }

            callback.onResult(GoogleServicesResult.NO_NETWORK)
        } else {
            val result = GameSession.instance.checkAvailability(showErrorDialog)

            if (result == GoogleServicesResult.SERVICE_MISSING
                    || result == GoogleServicesResult.SERVICE_VERSION_UPDATE_REQUIRED
                    || result == GoogleServicesResult.SERVICE_DISABLED) {
                // Marking ONLINE_SERVICE makes onStop keep multiplayer running.
                GameSettings.setLastAction(LastAction.ONLINE_SERVICE)
            }

            callback.onResult(result)
        }
    }

    /**
     * Below API 24 this always asks ConnectivityManager. On 24+ the observer's state is used only
     * while it is started, from onResume until onStop.
     */
    fun isNetworkAvailable(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            isNetworkConnected()
        } else {
            if (netObserverManager.isStarted().get()) {
                Logger.logDebug("isNetworkAvailable isObserving=true")
                return netObserverManager.isNetworkEnabled()
            } else {
                Logger.logDebug("isNetworkAvailable isObserving=false")
                isNetworkConnected()
            }
        }
    }

    fun isNetworkConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo means there is no default network, so the result is false.
        val networkInfo = connectivityManager.activeNetworkInfo

        return if (networkInfo != null) {
            networkInfo.isConnected
        } else {
            false
        }
    }

    fun isSignedIn(): Boolean {
        return GameSession.instance.isSignedIn()
    }

    /**
     * Clearing the auto flag stops the next onStart from trying a silent sign-in. On retry,
     * authListener is kept so the new attempt reports to the same listener.
     */
    override fun onSignInFailed(canRetry: Boolean) {
        Logger.logDebug("onSignInFailed")
        SignInHelper.setSignInAuto(false)

        if (canRetry) {
            GameSession.instance.signIn()
        } else {
            if (authListener != null) {
                authListener!!.onSignInResult(false)
            }

            authListener = null
        }
    }

    /**
     * Only logs; the message argument is not used.
     */
    override fun onError(e: Exception, message: String?) {
        Logger.logError(e)
    }

    fun showAlertDialog(isExit: Boolean, title: String, msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(android.R.drawable.ic_dialog_info)
        builder.setTitle(title)
        builder.setMessage(msg)
        // With isExit false the button just dismisses the dialog. With true it ends the process
        // through exitApp.
        builder.setPositiveButton("OK", if (!isExit) null else DialogInterface.OnClickListener { di, v -> exitApp(di, v) })
        builder.create().show()
    }

    /**
     * The dialog's single OK button ends the process.
     */
    fun showFatalDialog(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setMessage(msg)
        builder.setNeutralButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, v: Int) {
                System.exit(0)
                Process.killProcess(Process.myPid())
            }
        })
        builder.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Every result is forwarded with the original request and result codes, after the
        // superclass has seen it.
        GameSession.instance.handleActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must come before content is set, and setContentView runs last. Any
        // failure here just leaves the default window style.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } catch (ex: Exception) {
        }

        // Installed early so a failure in the setup below reaches the error screen.
        installExceptionHandler()
        SignInHelper.attach(this)

        layoutContainer = RelativeLayout(this)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)

        // The ad manager gets the same container that the game view is added to.
        adManager = AdManager(this, layoutContainer)
        adTypesToLoadSet = HashSet(1)
        adTypesToLoadSet.add(AdFormat.INTERSTITIAL)

        // The handler comes first because the sender wraps it. AdBridge shares the one AdManager.
        serviceApiHandler = MessageHandler(this, adManager)
        serviceApiManager = MessageSender(serviceApiHandler)
        multiplayerApiManager = MultiPlayerNetFacade()
        remoteConfigManager = AdBridge(adManager)

        val config = AndroidApplicationConfiguration()
        config.useWakelock = true
        config.useAccelerometer = false
        config.useCompass = false

        // If Binder throws, launchErrorActivity shows the error screen and ends the process.
        val resourcesDirectory = try {
            Binder(this).artsCreator()
        } catch (ex1: Exception) {
            launchErrorActivity(ex1)
            ""
        }

        GameSettings.setHintsFreeLeftValue(500)
        gameInstance = GameApp("current", resourcesDirectory, serviceApiManager, multiplayerApiManager, remoteConfigManager)
        gameView = createGameView(gameInstance!!, config)

        if (gameView != null) {
            initScreenSize()
            layoutContainer.addView(gameView, params)
            LifecycleHelper.instance.attach(this)

            initGameServices()

            setupNetworkObserver()

            // Online play is flagged as supported only on API 21+.
            GameSettings.setOnlineSupported(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        }

        // The container becomes the content even when the game view is null.
        setContentView(layoutContainer)
    }

    /**
     * Releases the session, consent, multiplayer, purchases and ads. It then calls super.onDestroy
     * and exits the process, so nothing outlives the activity.
     */
    override fun onDestroy() {
        Logger.logDebug("AndroidLauncher onDestroy")

        GameSession.instance.release()
        ConsentHelper.instance.destroy()
        multiplayerApiManager.stopIfActive()
        PurchaseManager.release()
        gameView = null
        gameInstance = null

        if (adManager != null) {
            adManager.destroy()
        }

        super.onDestroy()
        System.exit(0);
    }

    override fun onPause() {
        Logger.logDebug("AndroidLauncher onPause")
        super.onPause()
    }

    override fun onResume() {
        Logger.logInfo("AndroidLauncher onResume")

        if (gameView != null) {
            gameView!!.requestFocus()
        }

        // Once started, the observer is what isNetworkAvailable consults on API 24+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            netObserverManager.start()
        }

        // Exceptions from super.onResume or the purchase refresh are logged, not rethrown.
        try {
            super.onResume()
            PurchaseManager.refresh()
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Runs before super.onStart. Offline it does nothing. Online, a signed-in but disconnected
     * session reconnects; otherwise a silent sign-in is tried only if the last sign-in succeeded
     * and none has failed since.
     */
    override fun onStart() {
        Logger.logInfo("AndroidLauncher onStart isSignInAuto = " + SignInHelper.isSignInAuto())

        if (isNetworkAvailable()) {
            if (GameSession.instance.isSignedIn() && !GameSession.instance.isConnected()) {
                Logger.logDebug("connect GameServices")
                GameSession.instance.connect()
            } else if (SignInHelper.isSignInAuto()) {
                Logger.logDebug("SIGN IN SILENTLY")
                GameSession.instance.signInSilently()
            }
        }

        super.onStart()
    }

    override fun onStop() {
        Logger.logInfo("AndroidLauncher onStop lastAction = ${GameSettings.lastAction}")
        SignInHelper.detach(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            netObserverManager.stop()
        }

        super.onStop()

        // Multiplayer is stopped only when all of these hold: the last action is neither a
        // full-screen ad nor an online-service request, SceneManager is loading, and the scene is
        // not an online one. For example, stopping while ONLINE_SERVICE is set keeps the session.
        if (GameSettings.lastAction != LastAction.AD_FULLSCREEN_SHOWING && GameSettings.lastAction != LastAction.ONLINE_SERVICE) {
            if (SceneManager.isLoading) {
                if (SceneManager.instance.sceneType != SceneManager.SceneType.ONLINE_MULTIPLAYER
                        && SceneManager.instance.sceneType != SceneManager.SceneType.ONLINE_GAME) {
                    multiplayerApiManager.stopIfActive()
                }
            }
        }
    }

    override fun onSignOutCompleted() {
        Logger.logDebug("onSignOutCompleted")
    }

    fun showInfoDialog(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(android.R.drawable.ic_dialog_info)
        builder.setMessage(msg)
        builder.setNeutralButton("OK", null)
        builder.create().show()
    }

    /**
     * When not signed in, this marks ONLINE_SERVICE so that onStop during the sign-in UI leaves
     * multiplayer running. The result then arrives through the Listener callbacks. When already
     * signed in, it stores the player id and name and reports success at once.
     */
    fun signInInteractively() {
        if (!GameSession.instance.isSignedIn()) {
            Logger.logDebug("start signInInteractively in UI thread")
            GameSettings.setLastAction(LastAction.ONLINE_SERVICE)

            // UI State Changes Events must be executed on the UI Thread
            runOnUiThread(AndroidLauncher.Companion::signInFromUi)
        } else {
            Logger.logDebug("start ALREADY SIGNED IN, authListener = $authListener")

            if (authListener != null) {
                GameSettings.setUsernameFlag(GameSession.instance.playerId)
                GameSettings.setUsernameValue(GameSession.instance.playerName)

                if (authListener != null) {
                    authListener!!.onSignInResult(true)
                }
            }

            authListener = null
        }
    }

    fun setPlayerName(username: String) {
        GameSession.instance.setPlayerName(username)
    }

    /**
     * A null dialog is ignored.
     */
    override fun showErrorDialog(errorDialog: Dialog?) {
        Logger.logDebug("showErrorDialog")

        if (errorDialog != null) {
            errorDialog.show()
        }
    }

    /**
     * Setting the auto flag lets the next onStart sign in silently. Player id and name are stored
     * only when a listener is waiting.
     */
    override fun onSignInSucceeded() {
        Logger.logDebug("onSignInSucceded = $authListener")

        SignInHelper.setSignInAuto(true)

        if (authListener != null) {
            GameSettings.setUsernameFlag(GameSession.instance.playerId)
            GameSettings.setUsernameValue(GameSession.instance.playerName)

            if (authListener != null) {
                authListener!!.onSignInResult(true)
            }
        }

        authListener = null
    }

    /**
     * Records the decline in settings but leaves the auto sign-in flag unchanged.
     */
    override fun onSignInCanceled() {
        Logger.logDebug("onSignInCanceled")
        GameSettings.setSignInDeclined(true)

        if (authListener != null) {
            authListener!!.onSignInResult(false)
        }

        authListener = null
    }
}
