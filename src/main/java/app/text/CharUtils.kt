package app.text

/**
 * Only the plain space counts, so tabs stay inside words as well.
 */
object CharUtils {
    /**
     * True for the space between words, where Lang.splitLines may wrap a line. A line break or a
     * no-break space inside the text is kept as part of its word.
     */
    @JvmStatic
    fun isWordBreak(c: Char): Boolean = c == ' '
}
