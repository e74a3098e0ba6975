package com.veldenix.shared.corebridge

import com.veldenix.shared.sam.CallbackResult

/**
 * One registration with the platform's network observer. observerType names the registering party
 * (a scene or overlay type) for logging; the observer reports true when the network becomes usable
 * and false when it is lost. With notifyOnlyOnNetworkEnabled only the usable state is reported, and
 * notifyMinIntervalInSeconds spaces the reports out.
 */
public class NetConnectionObserverInfo<out T>(
    public val observerType: T,
    public val notifyOnlyOnNetworkEnabled: Boolean = false,
    public val notifyMinIntervalInSeconds: Int = 0,
    public val callbackResult: CallbackResult<Boolean>
)
