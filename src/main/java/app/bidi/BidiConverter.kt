package app.bidi

import android.icu.text.ArabicShaping
import android.icu.text.Bidi

/**
 * Turns right-to-left text (Arabic, Persian) from reading order into the order the glyphs are
 * drawn in, left to right, since the fonts draw characters one after another: the letters take
 * their joined presentation forms, then each line is reordered by the Unicode bidi algorithm
 * with a right-to-left base direction (mirrored brackets, embedded left-to-right runs such as
 * numbers kept in their order, bidi control characters dropped).
 */
class BidiConverter {
    /**
     * LENGTH_GROW_SHRINK lets each lam-alef pair become one ligature, which shortens the text;
     * shapePersian counts those pairs to find its letters again.
     */
    private val shaping = ArabicShaping(
        ArabicShaping.LETTERS_SHAPE or ArabicShaping.TEXT_DIRECTION_LOGICAL or ArabicShaping.LENGTH_GROW_SHRINK
    )

    fun convert(text: String): String {
        // Lang.combine hands over parts that are already in display order, joined from the last to
        // the first, wrapped in RLE ... PDF and reversed as a whole: reversing it back gives the
        // parts from right to left, each as it was (numbers and names included).
        if (text.length >= 2 && text.first() == PDF && text.last() == RLE) {
            return text.substring(1, text.length - 1).reversed()
        }
        // Lines are reordered one by one, so no text moves across a line break.
        return text.split('\n').joinToString("\n") { line -> convertLine(line) }
    }

    private fun convertLine(line: String): String {
        if (line.isEmpty()) return line
        val shaped = shapePersian(line)
        val bidi = Bidi(shaped, Bidi.DIRECTION_RIGHT_TO_LEFT)
        return bidi.writeReordered(Bidi.DO_MIRRORING.toInt() or Bidi.REMOVE_BIDI_CONTROLS.toInt())
    }

    /**
     * ArabicShaping only gives the letters their forms of the Arabic presentation forms B block,
     * where the Persian letters (peh, tcheh, jeh, keheh, gaf, farsi yeh) have none. Each is shaped
     * as the Arabic letter that joins the same way, and that letter's form is then turned into
     * the Persian letter's form of the same kind (isolated, final, initial, medial).
     */
    private fun shapePersian(line: String): String {
        val persianAt = line.indices.filter { line[it] in persianLetters }
        if (persianAt.isEmpty()) return shaping.shape(line)

        val stand = StringBuilder(line)
        // Each swap replaces one character with one character, so every index still names the same
        // letter.
        persianAt.forEach { stand.setCharAt(it, persianLetters.getValue(line[it]).arabic) }
        val shaped = StringBuilder(shaping.shape(stand.toString()))
        for (index in persianAt) {
            // Each lam-alef pair before the letter became one ligature, one character shorter
            val ligaturesBefore = (1 until index).count { stand[it - 1] == LAM && stand[it] in alefs }
            // For example, a Persian letter at index 5 that follows one lam-alef pair at 1 and 2
            // is at index 4 after shaping.
            val at = index - ligaturesBefore
            val forms = persianLetters.getValue(line[index])
            shaped.setCharAt(at, forms.persianBase + (shaped[at] - forms.arabicBase))
        }
        return shaped.toString()
    }

    /**
     * A Persian letter, the Arabic letter that joins like it and the first (isolated) forms of
     * both; the other forms follow in the order final, initial, medial.
     */
    private class Forms(val arabic: Char, val arabicBase: Char, val persianBase: Char)

    private companion object {
        const val RLE = '\u202B'
        const val PDF = '\u202C'
        const val LAM = '\u0644'
        val alefs = setOf('\u0622', '\u0623', '\u0625', '\u0627')
        val persianLetters = mapOf(
            '\u067E' to Forms('\u0628', '\uFE8F', '\uFB56'), // peh as beh
            '\u0686' to Forms('\u062C', '\uFE9D', '\uFB7A'), // tcheh as jeem
            '\u0698' to Forms('\u0632', '\uFEAF', '\uFB8A'), // jeh as zain
            '\u06A9' to Forms('\u0643', '\uFED9', '\uFB8E'), // keheh as kaf
            '\u06AF' to Forms('\u0643', '\uFED9', '\uFB92'), // gaf as kaf
            '\u06CC' to Forms('\u064A', '\uFEF1', '\uFBFC') // farsi yeh as yeh
        )
    }
}
