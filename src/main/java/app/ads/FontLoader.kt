/*
 * Loads the game's fonts for the current language into ResourcesManager. Latin, Cyrillic and
 * Hebrew use prebuilt bitmap fonts read through the libGDX AssetManager. Right-to-left languages
 * get a main font rendered at runtime from a TrueType file, plus a bitmap font for digits.
 * loadFonts picks the path, queueFont registers bitmap fonts, and generateFont does the FreeType
 * rendering; all three lock the same instance, and because the lock is reentrant loadFonts can
 * call the others while holding it.
 */
package app.ads

import app.debug.AppLog
import app.game.Lang
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.BitmapFontLoader
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.BitmapFont
import text.RtlGlyphs

class FontLoader {
    @Synchronized
    fun generateFont(
        fileName: String,
        size: Int,
        color: Color = Color.WHITE,
        characters: String? = null
    ): BitmapFont {
        // A GdxRuntimeException is reported and an empty BitmapFont is returned, so callers still
        // get a font object when the file is missing or bad.
        return try {
            if (AppLog.enabled) Gdx.app.log("app", "loadFonts generateFont - $fileName")

            // The generator renders only the requested glyphs at the given pixel size into a
            // texture, and it is disposed right after rendering because the returned BitmapFont no
            // longer needs it.
            val parameter = FreeTypeFontGenerator.FreeTypeFontParameter()
            val gen = FreeTypeFontGenerator(Gdx.files.internal(fileName))

            parameter.size = size
            parameter.color = color
            parameter.minFilter = TextureFilter.Linear
            parameter.magFilter = TextureFilter.Linear

            // With null characters, the parameter keeps FreeType's default character set.
            characters?.let { parameter.characters = it }

            val font = gen.generateFont(parameter)
            gen.dispose()
            font!!
        } catch (e: GdxRuntimeException) {
            AppLog.reportError(e)
            BitmapFont()
        }
    }

    @Synchronized
    fun loadFonts(assetManager: AssetManager) {
        AppLog.logDebug("FontsLoader start")
        val lang = Lang.code

        // HE is tested before rtlLangs, so Hebrew always takes this bitmap branch. A language in
        // neither list leaves every ResourcesManager font unset.
        if (Lang.latinCyrillicLangs.contains(lang) || lang == Lang.Language.HE) {
            queueFont(assetManager, "fonts/Rubik-Regular.fnt")
            queueFont(assetManager, "fonts/Rubik-Medium.fnt")
            // finishLoading blocks until every queued asset is loaded; without it,
            // assetManager.get below would throw because the fonts would still only be queued.
            assetManager.finishLoading()

            ResourcesManager.instance.bmpFontMain = assetManager.get(
                "fonts/Rubik-Regular.fnt",
                BitmapFont::class.java
            )
            ResourcesManager.instance.bmpFontHighlight = assetManager.get(
                "fonts/Rubik-Medium.fnt", BitmapFont::class.java
            )
            // Digits and highlight are one shared BitmapFont object, so disposing either disposes
            // both.
            ResourcesManager.instance.bmpFontDigits = ResourcesManager.instance.bmpFontHighlight
        } else if (Lang.rtlLangs.contains(lang)) {
            // Every glyph the runtime font can draw must be in this list: those gathered by
            // RtlGlyphs plus fixed punctuation, digits and Latin letters. Any other character will
            // be missing from the font.
            val langGlyphList = buildString {
                append(RtlGlyphs.collect().toString())
                append(" \u0651\u0621\u02be\u0627\u25cc\u064f\ufe78\u25cc\u064b\ufe70\u06C7")
                append("1234567890.,:;_¡!؟¿?\"'+-*/()[]={}x‘’“”")
                append("،.")
                append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz")
            }

            // If rendering fails, generateFont still returns a default BitmapFont, so this path
            // goes on to load the digits font.
            ResourcesManager.instance.bmpFontMain = generateFont(
                "fonts/ElMessiri.ttf",
                60, // size
                characters = langGlyphList
            )

            queueFont(assetManager, "fonts/Rubik-Medium.fnt")
            assetManager.finishLoading()
            ResourcesManager.instance.bmpFontDigits = assetManager.get(
                "fonts/Rubik-Medium.fnt", BitmapFont::class.java
            )
            ResourcesManager.instance.bmpFontHighlight = ResourcesManager.instance.bmpFontMain
        }

        AppLog.logDebug("FontsLoader end")
    }

    @Synchronized
    private fun queueFont(assetManager: AssetManager, fontPath: String) {
        val params = BitmapFontLoader.BitmapFontParameter()
        params.minFilter = TextureFilter.Linear
        params.magFilter = TextureFilter.Linear
        params.genMipMaps = false
        // load only queues the font; it becomes readable after finishLoading.
        assetManager.load(fontPath, BitmapFont::class.java, params)
    }

    companion object {
        private val latinCyrillicChars = """ABCČĆDĐEFGHIJKLMNOPQRSŠTUVWXYZŽ
            abcčćdđefghijklmnopqrsštuvwxyzž
            АБВГҐДЂЕЁЄЖЗЅИІЇЙКЛЉМНЊОПРСТЋУЎФХЦЧЏШЩЪЫЬЭЮЯ
            абвгґдђеёєжзѕиіїйклљмнњопрстћуўфхцчџшщъыьэюя
            1234567890
            .,:;_¡!¿?/\"'+-*()[]={}x‘’“”@#%~<>&|^
            ${"$"}€£₴₽₪₹
            ĂÂÄÀàáãâäă
            ÉÈËÊéèêë
            ÎÏìíïî
            ÔÖƠòóôõöơ
            ÙÛÜƯúùûüư
            Ÿÿ
            ñ
            Çç
            Ææ
            Œœ
            ẞß
            ĄąĘęŁłŃńÓŚśŹźŻż"""

        private val hebrewChars = "\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db\u05da\u05dc\u05de\u05dd\u05e0\u05df\u05e1\u05e2\u05e4\u05e3\u05e6\u05e5\u05e7\u05e8\u05e9\u05ea"
        private val hebrewMixedChars = hebrewChars + "1234567890.,:;_¡!¿?\"'+-*/()[]={}x‘’“”" + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    }
}
