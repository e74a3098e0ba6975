package billing

/**
 * How the store answered the connection setup: OK, billing too old on the device (UPDATE_REQUIRED),
 * not supported, or any other error.
 */
enum class ResponseCode {
    OK,
    NOT_SUPPORTED,
    UPDATE_REQUIRED,
    /**
     * Any other failure of the setup.
     */
    ERROR
}
