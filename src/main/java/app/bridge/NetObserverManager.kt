/*
 * Turns the device's network usability into callbacks. start makes NetworkStateMonitor listen and
 * collects its Boolean flow on an IO scope, recording the latest value; on each true value it also
 * starts the purchase connection and requests interstitial ads. Registered observers are then told
 * the value, subject to their enabled-only flag and minimum interval. stop clears the observers,
 * stops listening and cancels the collection, and start must run again afterwards.
 */
package app.bridge

import app.ads2.AdFormat
import com.veldenix.connect4fourinarowfourinaline.android.AndroidLauncher
import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import app.platform.Logger
import purchase.PurchaseManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Logs any uncaught failure from coroutines in this scope, so it is handled here instead of by the
 * default handler.
 */
private class NetObserverExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.error("NetObserverManager CoroutineExceptionHandler: $context, $exception")
        Logger.exception(exception)
    }
}

@OptIn(ExperimentalTime::class)
class NetObserverManager(private val activity: AndroidLauncher) : CoroutineScope {
    /**
     * A SupervisorJob keeps one failed child from cancelling the whole scope, so the flow
     * collection stays independent of other launches.
     */
    private val job: CompletableJob = SupervisorJob()
    private val exceptionHandler: CoroutineExceptionHandler = NetObserverExceptionHandler()
    override val coroutineContext: CoroutineContext = Dispatchers.IO + job + exceptionHandler
    private lateinit var jobFlowCollect: Job
    private val networkMonitor = NetworkStateMonitor(
        context = activity.applicationContext, scope = this
    )
    private val networkEnabled = AtomicBoolean(false)
    fun isNetworkEnabled(): Boolean = networkEnabled.get()
    private val started = AtomicBoolean(false)

    fun isStarted() = started
    fun start() {
        // getAndSet turns repeated start calls into no-ops until stop clears the flag.
        if (started.getAndSet(true)) return
        Logger.d("start network flow collect")
        networkMonitor.startListening()
        // The flow is collected in this scope, so the onEach block below runs on Dispatchers.IO
        // and not on the main thread.
        jobFlowCollect = networkMonitor.observeState()
            .onEach { isEnabled ->
                networkEnabled.set(isEnabled)
                if (isEnabled) {
                    PurchaseManager.startConnection()
                    activity.adManager?.loadAds(setOf(AdFormat.INTERSTITIAL))
                }
                notifyObservers(isEnabled)

            }.distinctUntilChanged().launchIn(this)
    }


    fun stop() {
        Logger.d("")
        started.set(false)
        try {
            observers.clear()
            networkMonitor.stopListening()
            jobFlowCollect.cancel()
        } catch (e: Exception) {
            Logger.exception(e)
        }
    }

    private val observers = CopyOnWriteArrayList<NetConnectionObserverInfo<*>>()

    /**
     * The new observer is told the last recorded state at once, with no interval or enabled-only
     * check. This call does not record a time in lastNetCheck.
     */
    fun addObserver(observerInfo: NetConnectionObserverInfo<*>) {
        observers.add(observerInfo)
        observerInfo.callbackResult.onResult(isNetworkEnabled())

    }

    fun removeObserver(observerInfo: NetConnectionObserverInfo<*>) {
        observers.remove(observerInfo)
    }

    private fun notifyObservers(isNetworkEnabled: Boolean) {
        observers.forEach { observerInfo ->
            if (observerInfo.notifyOnlyOnNetworkEnabled && (observerInfo.notifyOnlyOnNetworkEnabled && isNetworkEnabled.not())) return@forEach
            if (isIntervalElapsed(observerInfo).not()) return@forEach
            Logger.d("notify observer: ${observerInfo.observerType} about isNetworkEnabled=${isNetworkEnabled}")
            lastNetCheck[observerInfo] = TimeSource.Monotonic.markNow()
            observerInfo.callbackResult.onResult(isNetworkEnabled)
        }
    }


    /**
     * Keyed by the observer object itself, so lookup depends on the equals and hashCode of
     * NetConnectionObserverInfo. Neither removeObserver nor stop removes entries from this map.
     */
    private val lastNetCheck = HashMap<NetConnectionObserverInfo<*>, TimeSource.Monotonic.ValueTimeMark>()
    private fun isIntervalElapsed(observerInfo: NetConnectionObserverInfo<*>): Boolean {
        // Until an observer is first notified here, it passes. Otherwise its interval must have
        // passed since it was last notified: with 30 it must be at least 30 s later.
        val lastCheck = lastNetCheck[observerInfo] ?: run {
            return true
        }
        val nextAllowedMark = lastCheck.plus(observerInfo.notifyMinIntervalInSeconds.toDuration(DurationUnit.SECONDS))
        return nextAllowedMark.hasPassedNow()
    }

}
