/*
 * Read-only set view of map entries whose iterator wraps each entry it returns.
 */
package unmodifiable

class UnmodifiableEntrySet<K, V>(private val delegate: Set<Map.Entry<K, V>>) :
    UnmodifiableCollection<Map.Entry<K, V>>(delegate), Set<Map.Entry<K, V>> {

    override fun iterator(): Iterator<Map.Entry<K, V>> {
        val iterator = delegate.iterator()
        return object : Iterator<Map.Entry<K, V>> by (iterator) {
            // Wrapping each entry means callers cannot cast it back to a mutable entry.
            override fun next() = UnmodifiableEntry(iterator.next())
        }
    }
}
