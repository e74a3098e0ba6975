package app.util

/**
 * A duplicate item keeps only its first position.
 */
object SetFactory {
    /**
     * A read-only set of the given items, in their order.
     */
    @JvmStatic
    fun <T> of(items: Array<T>): Set<T> = linkedSetOf(*items)
}
