package unmodifiable

/**
 * A read-only view of a collection: its iterator can't remove, and the view can't be cast back to
 * the mutable source.
 */
open class UnmodifiableCollection<E>(private val delegate: Collection<E>) : Collection<E> by delegate {
    /**
     * Only iterator() is overridden. Every other member goes straight to the delegate.
     */
    override fun iterator(): Iterator<E> = UnmodifiableIterator(delegate.iterator())
}
