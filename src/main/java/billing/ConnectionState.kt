package billing

/**
 * Connection to the store. responseCode holds the answer of the last setup; it lives on the shared
 * constant, so it is whatever the last setup left there.
 */
enum class ConnectionState {
    NONE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    CLOSED;

    /**
     * Starts as OK until a setup stores its answer.
     */
    var responseCode: ResponseCode = ResponseCode.OK
}
