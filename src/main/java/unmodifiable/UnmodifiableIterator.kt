/*
 * Iterator that forwards every call to the wrapped iterator, hiding its concrete type.
 */
package unmodifiable

class UnmodifiableIterator<E>(delegate: Iterator<E>) : Iterator<E> by (delegate)
