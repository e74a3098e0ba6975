/*
 * List iterator that forwards all calls, hiding the wrapped iterator's concrete type.
 */
package unmodifiable

class UnmodifiableListIterator<E>(delegate: ListIterator<E>) : ListIterator<E> by delegate
