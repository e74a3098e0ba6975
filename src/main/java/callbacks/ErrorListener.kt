package callbacks

/**
 * Receives errors that a component reports instead of throwing; message may be null.
 */
interface ErrorListener {
    /**
     * e carries the cause; message adds context and may be null.
     */
    fun onError(e: Exception, message: String?)
}
