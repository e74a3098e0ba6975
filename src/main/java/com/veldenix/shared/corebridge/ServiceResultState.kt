package com.veldenix.shared.corebridge

/**
 * Outcome of a service call, passed back through CallbackResult from showRewardedAd.
 */
public enum class ServiceResultState {
    SUCCESS,
    UNAVAILABLE,
    INTERRUPTED,
    ERROR;


}
