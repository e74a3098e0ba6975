package com.veldenix.shared.sam

/**
 * Receives one result of an asynchronous call. Results may arrive on any thread, so a receiver that
 * touches the UI posts the work to the render thread itself.
 */
public fun interface CallbackResult<T> {
    /**
     * A fun interface, so a Kotlin lambda can stand in for it.
     */
    public fun onResult(result: T)
}
