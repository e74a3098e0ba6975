/*
 * Map entry whose key and value come straight from the wrapped entry.
 */
package unmodifiable

class UnmodifiableEntry<K, V> (delegate: Map.Entry<K, V>) : Map.Entry<K, V> by (delegate)
