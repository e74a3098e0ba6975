/*
 * Tracks whether the default network can reach the internet and exposes this as a
 * StateFlow<Boolean>. A ConnectivityManager callback updates a single CurrentNet record as the
 * system reports availability, blocking, capability changes and loss, and observeState maps that
 * record through isUsable. startListening must run first, because nothing counts as usable while
 * isListening is false.
 */
package app.bridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import app.platform.Logger

class NetworkStateMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback: NetworkCallbackImpl = NetworkCallbackImpl()

    private data class CurrentNet(
        val isListening: Boolean,
        val networkCapabilities: NetworkCapabilities?,
        val isAvailable: Boolean,
        val isBlocked: Boolean
    )

    private val state = MutableStateFlow(defaultState())

    fun startListening() {
        Logger.d("startListenNetworkState: ${state.value}")
        if (state.value.isListening) return

        // Listening restarts from a clean record, so capabilities or availability left over from
        // an earlier session cannot make the network look usable before the new callbacks arrive.
        state.update { defaultState().copy(isListening = true) }
        // Android throws if the same callback object is registered twice; the isListening check
        // above prevents that.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

    }

    fun stopListening() {
        Logger.d("stopListenNetworkState: ${state.value}")
        if (!state.value.isListening) return

        // Only isListening is cleared here. The other fields remain until the next startListening
        // resets them, and isUsable already returns false in the meantime.
        state.update { it.copy(isListening = false) }
        connectivityManager.unregisterNetworkCallback(networkCallback)

    }

    fun observeState(): StateFlow<Boolean> =
        state.map(::isUsable)
            .stateIn(
                scope = scope,
                started = SharingStarted.WhileSubscribed(),
                initialValue = isUsable(state.value)
            )

    private fun defaultState(): CurrentNet {
        return CurrentNet(
            isListening = false,
            networkCapabilities = null,
            isAvailable = false,
            isBlocked = false
        )
    }

    private fun isUsable(netState: CurrentNet): Boolean {
        // Example: a network that is listening, available and not blocked, but whose capabilities
        // lack VALIDATED, gives false.
        return netState.isListening && netState.isAvailable && !netState.isBlocked
                && netState.networkCapabilities.hasInternetCapabilities()
    }

    private fun NetworkCapabilities?.hasInternetCapabilities(): Boolean {
        return when {
            this == null -> false
            !hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> false
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).not() -> false
            else -> {
                // A validated internet capability is not enough on its own: the network must also
                // use one of these four transports, so other transports such as Bluetooth count as
                // not usable.
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
        }
    }

    private inner class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            state.update { it.copy(isAvailable = true) }
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            state.update { it.copy(isBlocked = blocked) }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            state.update { it.copy(networkCapabilities = networkCapabilities) }
        }

        override fun onLost(network: Network) {
            // Loss clears capabilities and availability but leaves isBlocked unchanged.
            state.update { it.copy(networkCapabilities = null, isAvailable = false) }
        }

        override fun onUnavailable() {
            state.update { it.copy(networkCapabilities = null, isAvailable = false) }
        }
    }

}
