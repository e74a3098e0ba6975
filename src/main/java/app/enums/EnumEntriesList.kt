package app.enums

import java.io.Serializable

/**
 * Implementation of [EnumEntries].
 * It lets locate the specified entry by its [Enum.ordinal]
 * and provides an immutable view of the entries array.
 */
internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {

    override val size: Int
        get() = entries.size

    override fun contains(element: T): Boolean {
        // The ordinal range check keeps a foreign or out-of-range entry from throwing. It returns
        // false instead.
        return element.ordinal in entries.indices && entries[element.ordinal] == element
    }

    override fun indexOf(element: T): Int {
        // Returns -1 when the slot at the ordinal is missing or holds another entry.
        return element.ordinal.takeIf { entries.getOrNull(element.ordinal) == element } ?: -1
    }

    /**
     * Lookup goes by ordinal alone, so the first and last index always coincide.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds for size ${entries.size}")
        }
        return entries[index]
    }
}
