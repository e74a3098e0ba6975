package app.enums

/**
 * The immutable list of an enum's entries, in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>
