/*
 * Maps locale and country strings to the game's Language values and normalizes country codes.
 * resolveLocale looks up the first two lowercase letters a regex finds in the country table, and
 * falls back to prefix scans over both tables. normalizeCountry uppercases a two-letter code or
 * looks up a three-digit code in a bundled JSON file.
 */
package app.debug

import app.game.Lang.Language
import app.platform.Logger
import java.util.HashMap
import java.util.Locale

object LocaleResolver {
    /**
     * Where a key repeats, mapOf keeps the later pair, so "ar" resolves to AR. Iteration follows
     * insertion order, which findByPrefix relies on.
     */
    private val countryLocales: Map<String, Language> = mapOf(
        *arrayOf(
            "en" to Language.EN,
            "us" to Language.EN,
            "es" to Language.ES,
            "ar" to Language.ES,
            "br" to Language.PT,
            "pt" to Language.PT,
            "gb" to Language.EN,
            "ca" to Language.EN,
            "ru" to Language.RU,
            "pl" to Language.PL,
            "by" to Language.RU,
            "uk" to Language.UK,
            "ua" to Language.UK,
            "fr" to Language.FR,
            "it" to Language.IT,
            "de" to Language.DE,
            "iw" to Language.HE,
            "he" to Language.HE,
            "kz" to Language.RU,
            "ar" to Language.AR,
            "fa" to Language.FA,
            "il" to Language.HE,
            "at" to Language.DE,
            "sl" to Language.SL
        )
    )

    private val languageLocales: Map<String, Language> = mapOf(
        *arrayOf(
            "spa" to Language.ES,
            "pot" to Language.PT,
            "pol" to Language.PL,
            "rus" to Language.RU,
            "blr" to Language.RU,
            "kaz" to Language.RU,
            "per" to Language.FA,
            "isr" to Language.HE,
            "slo" to Language.SL
        )
    )

    @JvmStatic
    fun normalizeCountry(strCountry: String): String? {
        var strCountry = strCountry
        if (AppLog.enabled) {
            Logger.app.debug("app", "convertLocaleDefCountry -> $strCountry")
        }

        // Two-letter input is returned uppercased, so "gb" becomes "GB". Any other input that is
        // not three digits yields null.
        if (strCountry.matches(Regex("[a-zA-Z]{2}"))) {
            strCountry = strCountry.uppercase(Locale.ROOT)
        } else if (strCountry.matches(Regex("[0-9]{3}"))) {
            // Numeric M49 code, mapped to an ISO 3166 alpha-2 code
            return try {
                val jsonFile = Logger.files.internal("data/countries_M49_numeric_3_to_ISO3166_alpha_2.json")
                val json = com.badlogic.gdx.utils.Json()
                val map = json.fromJson(HashMap::class.java, jsonFile) as HashMap<*, *>
                // A code absent from the file gives null, as does any load or parse failure caught
                // below.
                map[strCountry]?.toString()
            } catch (exception: Exception) {
                Logger.app.warn("xo", "FAILED loading json countries", exception)
                null
            }
        } else {
            return null
        }

        return strCountry
    }

    @JvmStatic
    fun resolveLocale(strLang: String): Language? {
        val strLanguage: String?
        val pattern: Regex

        try {
            pattern = Regex("([a-z]{2})(_([A-Z]{2})_*\\D*)?")
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return resolveFallback(strLang)
        }

        val matchResult = pattern.find(strLang)
        val groupValues: List<String>? = matchResult?.destructured?.toList()
        // destructured holds only the capture groups, so index 0 is the two-letter language:
        // "pt_BR" gives "pt" and then PT.
        strLanguage = groupValues?.get(0)

        // The fallback runs when nothing matched or the match is an unlisted code, such as the "sp"
        // of "spa".
        return if (strLanguage.isNullOrEmpty()) resolveFallback(strLang) else countryLocales[strLanguage] ?: resolveFallback(strLang)
    }

    /**
     * Returns the value of the first key, in map order, that text starts with, or null if none
     * does.
     */
    private fun findByPrefix(text: String, map: Map<String, Language>): Language? {
        for ((key, value) in map) {
            if (text.startsWith(key)) return value
        }
        return null
    }

    private fun resolveFallback(strLang: String): Language? {
        // Lowercasing lets "POL" match: no country key prefixes "pol", so the three-letter table
        // yields PL.
        val lang = strLang.lowercase(Locale.ROOT)
        return findByPrefix(lang, countryLocales) ?: findByPrefix(lang, languageLocales)
    }
}
