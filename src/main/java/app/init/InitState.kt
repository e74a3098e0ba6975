package app.init

/**
 * An enumeration of possible states that can occur during the initialization process.
 */
enum class InitState {
    NOT_INITIALIZED,
    /**
     * INITIALIZED is separate from SUCCEED and FAILED, which record the outcome.
     */
    INITIALIZED,
    SUCCEED,
    FAILED
}
