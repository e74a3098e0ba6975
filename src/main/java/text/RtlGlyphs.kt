package text

import app.bidi.BidiConverter
import app.game.Lang
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.ObjectMap
import com.badlogic.gdx.utils.PropertiesUtils

/**
 * The glyphs a font needs for right-to-left text (Arabic, Persian): the joining forms of every
 * Arabic and Persian letter, and every character of the current language's texts as Lang shows
 * them.
 */
object RtlGlyphs {
    private val letterForms = listOf(
        '\u0621'..'\u064A', // Arabic letters
        '\uFE70'..'\uFEFC', // Arabic presentation forms B: the joining forms of the letters
        '\uFB56'..'\uFB59', // peh
        '\uFB7A'..'\uFB7D', // tcheh
        '\uFB8A'..'\uFB8B', // jeh
        '\uFB8E'..'\uFB95', // keheh, gaf
        '\uFBFC'..'\uFBFF' // farsi yeh
    )

    /**
     * These base letters lie outside U+0621..U+064A, so they are added on their own.
     */
    private val persianLetters = "\u067E\u0686\u0698\u06A9\u06AF\u06CC"

    @JvmStatic
    fun collect(): StringBuilder {
        // A LinkedHashSet drops duplicate characters and keeps first-seen order, so each glyph is
        // listed once.
        val glyphs = LinkedHashSet<Char>()
        // A CharRange includes both of its ends.
        letterForms.forEach { range -> range.forEach { glyphs.add(it) } }
        persianLetters.forEach { glyphs.add(it) }

        // Every text of the current bundle, converted as Lang converts it for display
        val texts = ObjectMap<String, String>()
        // The bundle is read as UTF-8, since the default properties encoding would garble Arabic
        // and Persian text.
        Gdx.files.internal(Lang.code.bundlePath + ".properties").reader("UTF-8").use {
            PropertiesUtils.load(texts, it)
        }
        val converter = BidiConverter()
        for (text in texts.values()) {
            // The converted text is collected because it, not the raw text, holds the forms that
            // get drawn. Newlines are left out.
            converter.convert(text).forEach { if (it != '\n') glyphs.add(it) }
        }

        // Each Char is one UTF-16 unit, so the set size is the exact capacity needed.
        val result = StringBuilder(glyphs.size)
        glyphs.forEach { result.append(it) }
        return result
    }
}
