/*
 * Keeps the current UI language and its I18NBundle of texts, and turns bundle entries into display
 * strings. loadDefaultLanguage picks the language from the device locale, while setLanguage and
 * loadFromSettings apply a given one and also store it in GameSettings. Each of them rebuilds curr
 * and sends the display name through SettingsKey.LANGUAGE to the service API. One must run before
 * getString, combine and the other readers of the lateinit code and curr. Hebrew is handled apart:
 * its texts are trimmed, and only Arabic and Persian pass through BidiConverter.
 */
package app.game

import app.ads.ServiceManager
import app.bidi.BidiConverter
import app.constants.SettingsKey
import app.debug.AppLog
import app.debug.LocaleResolver
import app.platform.Logger
import app.text.CharUtils
import app.util.SetFactory
import com.badlogic.gdx.utils.I18NBundle
import java.util.Locale

object Lang {
    /**
     * The getter is renamed on the JVM because the explicit getCode() below would otherwise clash
     * with the property's generated getter.
     */
    @get:JvmName("code")
    lateinit var code: Language
        private set
    /**
     * Language list for a picker; updateLangCodes fills it, and getAvailableLanguages does so on
     * first use.
     */
    lateinit var showLangCodes: Array<Language>
    private lateinit var currLangIso: String
    /**
     * Renamed for the same getter clash, with getCountryIso(); the value stays null until
     * loadCountry runs.
     */
    @get:JvmName("countryIso")
    var countryIso: String? = null
        private set

    /**
     * Bundle of the current language, replaced on every language load; getString, getRawString and
     * getFittedText read from it.
     */
    private lateinit var curr: I18NBundle
    /**
     * Used only for Arabic and Persian output, in getString and combine.
     */
    private val bidiConverter = BidiConverter()

    // English texts, for the dialogs that show English whatever the current language
    private val engBundle: I18NBundle by lazy {
        I18NBundle.createBundle(
            Logger.files.internal(Language.EN.bundlePath),
            Locale(Language.EN.isoCode, Language.EN.countryCode)
        )
    }

    val instance: Lang
        get() = this

    val currentRtl: Boolean
        get() = isCurrentRtl()

    fun getCode(): Language = code

    @JvmStatic
    fun getLanguage(): Language = code

    fun getCountryIso(): String? = countryIso

    /**
     * Ten left-to-right languages; HE, AR and FA are absent and are handled by the other cases of
     * isCompatible.
     */
    val ltrLangs = SetFactory.of(
        arrayOf(
            Language.EN,
            Language.RU,
            Language.PL,
            Language.SL,
            Language.UK,
            Language.ES,
            Language.DE,
            Language.IT,
            Language.FR,
            Language.PT
        )
    )
    val latinCyrillicLangs = ltrLangs
    /**
     * Only AR and FA; HE is kept out of this group, so isRtlOnly is false for Hebrew while
     * isCurrentRtl is true.
     */
    val rtlLangs = SetFactory.of(
        arrayOf(
            Language.AR,
            Language.FA
        )
    )

    /**
     * displayName is stored in SettingsKey.LANGUAGE and compared by isLanguage, bundlePath is the
     * internal file given to I18NBundle, and isoCode with the optional countryCode builds the
     * Locale; only EN sets a country. HE uses "iw", the older ISO code for Hebrew that Java's
     * Locale accepts. Declaration order is the order updateLangCodes lists languages in.
     */
    enum class Language(
        val displayName: String,
        val bundlePath: String,
        val isoCode: String,
        val countryCode: String? = null
    ) {
        EN("English", "locale/strings_en_US", "en", "US"),
        PT("Portuguese", "locale/strings_pt_BR", "pt"),
        ES("Spanish", "locale/strings_es_LT", "es"),
        UK("Ukrainian", "locale/strings_uk", "uk"),
        PL("Polish", "locale/strings_pl", "pl"),
        SL("Slovenian", "locale/strings_sl", "sl"),
        RU("Russian", "locale/strings_ru", "ru"),
        DE("German", "locale/strings_de", "de"),
        FR("French", "locale/strings_fr", "fr"),
        IT("Italian", "locale/strings_it", "it"),
        HE("Hebrew", "locale/strings_he", "iw"),
        AR("Arabic", "locale/strings_ar", "ar"),
        FA("Persian", "locale/strings_fa", "fa")
    }

    @JvmStatic
    fun isRtlOnly(): Boolean = code in rtlLangs
    @JvmStatic
    fun isSpanishOrPortuguese(): Boolean = (code == Language.ES || code == Language.PT)
    /**
     * Two languages are compatible when both sit in the same group: the ten LTR ones, the AR/FA
     * pair, or HE alone. Example: EN to RU is compatible, EN to AR and HE to AR are not.
     */
    private fun isCompatible(newCode: Language): Boolean {
        return when {
            code in ltrLangs && newCode in ltrLangs -> true
            code in rtlLangs && newCode in rtlLangs -> true
            code == Language.HE && newCode == Language.HE -> true
            else -> false
        }
    }

    /**
     * AR, FA and HE count here, a wider set than rtlLangs; a new set is built on each call, and
     * isRtl runs the same test on a given language.
     */
    @JvmStatic
    fun isCurrentRtl(): Boolean {
        return code in SetFactory.of(arrayOf(Language.AR, Language.FA, Language.HE))
    }

    @JvmStatic
    fun isRtl(checkCode: Language): Boolean {
        return checkCode in SetFactory.of(arrayOf(Language.AR, Language.FA, Language.HE))
    }

    /**
     * Resolves the device's language code, for example "uk", through LocaleResolver and loads that
     * bundle, falling back to EN when nothing is resolved; unlike setLanguage it does not write
     * GameSettings.language.
     */
    @JvmStatic
    fun loadDefaultLanguage() {
        currLangIso = Locale.getDefault().language
        if (AppLog.enabled) Logger.app.log("app", "LANG: LOAD DEF lang: Locale.getDefault().getLanguage() = " + currLangIso)
        code = LocaleResolver.resolveLocale(currLangIso) ?: Language.EN
        if (AppLog.enabled) Logger.app.log("app", "LANG: LOAD DEF lang res code=" + code)

        val locale = if (code.countryCode != null) {
            val country = code.countryCode
            Locale(code.isoCode, country)
        } else {
            Locale(code.isoCode)
        }

        curr = I18NBundle.createBundle(Logger.files.internal(code.bundlePath), locale)

        // The display name, for example "English", is written to the setting key and pushed to the
        // service API.
        val languageKey = SettingsKey.LANGUAGE
        languageKey.setValue(code.displayName)
        ServiceManager.getInstance().serviceApi.updateSetting(languageKey)
    }

    /**
     * Uses only the region part of the default locale, normalized before it is stored in
     * countryIso.
     */
    @JvmStatic
    fun loadCountry() {
        countryIso = LocaleResolver.normalizeCountry(Locale.getDefault().country)
        if (AppLog.enabled) Logger.app.log("app", "Converted countryIso2 = $countryIso")
    }

    @JvmStatic
    fun setLanguage(langCode: Language) {
        // Same steps as loadDefaultLanguage, except the language is given instead of resolved, and
        // kept in the settings.
        code = langCode
        GameSettings.language = langCode
        if (AppLog.enabled) Logger.app.log("app", "LANG: changeTo code=" + code)
        val locale: Locale

        if (code.countryCode != null) {
            val country = code.countryCode
            locale = Locale(code.isoCode, country)
        } else {
            locale = Locale(code.isoCode)
        }
        curr = I18NBundle.createBundle(Logger.files.internal(code.bundlePath), locale)

        val languageKey = SettingsKey.LANGUAGE
        languageKey.setValue(code.displayName)
        ServiceManager.getInstance().serviceApi.updateSetting(languageKey)
    }

    /**
     * EN sees every language in declaration order. Any other language gets EN first, itself
     * second, then the rest in declaration order, with RU dropped for UK and PL. Example: code PL
     * gives EN, PL, PT, ES, UK, SL, DE, FR, IT, HE, AR, FA, twelve of the thirteen.
     */
    @JvmStatic
    fun updateLangCodes() : Array<Language> {
        when (code) {
            Language.EN -> {
                showLangCodes = Language.values()
            }
            else -> {
                val list: MutableList<Language> = mutableListOf(
                    Language.EN
                )
                list.add(code)

                for (langCode in Language.values()) {
                    if (langCode !== Language.EN && langCode !== code) {
                        if (langCode === Language.RU && (code === Language.UK || code === Language.PL)) {
                            // Russian is not offered to Ukrainian and Polish users
                        } else {
                            list.add(langCode)
                        }
                    }
                }
                showLangCodes = list.toTypedArray()
            }
        }
        return showLangCodes
    }

    // Wraps the text at word breaks; the line-reversed form is reversed char by char when requested
    @JvmStatic
    fun splitLines(
        txt: String,
        maxLength: Int,
        reverse: Boolean = true
    ): String {
        // Text that already fits comes back as is, so neither the line splitting nor the reversal
        // applies.
        if (txt.length <= maxLength) return txt
        if (AppLog.enabled) Logger.app.log("app", "Lang.splitLines START txt = " + txt + ", strBuilder.length = " + txt.length)
        val strBuilder: StringBuilder = StringBuilder()
        val stringBuilderWord: java.lang.StringBuilder = StringBuilder()
        val linesArray: java.util.ArrayList<String> = java.util.ArrayList()
        val strBuilderReverseLines: java.lang.StringBuilder = StringBuilder()
        // Counts the current line; the wrap check below adds only the next word's length, not the
        // space before it.
        var currLineLen: Int = -1
        for (i3: Int in 0 until txt.length) {
            // Each break character ends a word and is itself dropped; words are rejoined with a
            // single space.
            if (CharUtils.isWordBreak(txt[i3])) {
                if (currLineLen + stringBuilderWord.length > maxLength) {
                    strBuilder.append('\n')
                    strBuilder.append(stringBuilderWord)
                    currLineLen = stringBuilderWord.length
                    linesArray.add(strBuilderReverseLines.toString())
                    strBuilderReverseLines.clear()
                    strBuilderReverseLines.append(stringBuilderWord)
                } else {
                    if (strBuilder.isNotEmpty()) {
                        strBuilder.append(" ")
                        currLineLen++
                    }

                    strBuilder.append(stringBuilderWord)
                    currLineLen += stringBuilderWord.length
                    if (strBuilderReverseLines.isNotEmpty()) {
                        strBuilderReverseLines.append(" ")
                    }
                    strBuilderReverseLines.append(stringBuilderWord)
                }
                stringBuilderWord.clear()
            } else {
                stringBuilderWord.append(txt[i3])
            }
        }
        // The last word has no break after it, so it is placed here by the same rule.
        if (currLineLen + stringBuilderWord.length > maxLength) {
            strBuilder.append('\n')
            strBuilder.append(stringBuilderWord)
            linesArray.add(strBuilderReverseLines.toString())
            linesArray.add(stringBuilderWord.toString())
        } else {
            if (strBuilder.isNotEmpty()) {
                strBuilder.append(" ")
            }
            strBuilder.append(stringBuilderWord)
            if (strBuilderReverseLines.isNotEmpty()) {
                strBuilderReverseLines.append(" ")
            }
            linesArray.add(strBuilderReverseLines.append(stringBuilderWord).toString())
        }

        val strReverseLinesBuilder: java.lang.StringBuilder = StringBuilder()
        // Lines are joined last first, each followed by a newline. Example: lines "ab" and "cd"
        // give "cd\nab\n".
        for (i4: Int in (linesArray.size - 1) downTo 0) {
            strReverseLinesBuilder.append(linesArray.get(i4))
            strReverseLinesBuilder.append("\n")
        }


        if (AppLog.enabled) Logger.app.log("app", "Lang.splitLines FIN strBuilder. = " + strBuilder)
        if (AppLog.enabled) Logger.app.log("app", "Lang.splitLines FIN strReverseLinesBuilder. = " + strReverseLinesBuilder)

        // Reversing that string char by char restores the line order but mirrors each line:
        // "cd\nab\n" becomes "\nba\ndc", starting with the newline.
        return if (reverse) {
            strReverseLinesBuilder.reverse().toString()
        } else {
            strReverseLinesBuilder.toString()
        }
    }

    // Wraps text that is already in display order, keeping the line order of splitLines
    @JvmStatic
    fun wrapText(txt: String, maxLength: Int): String = splitLines(txt, maxLength, false)

    @JvmStatic
    fun isIncompatible(newCode: Language) : Boolean = !isCompatible(newCode)

    /**
     * Compares against displayName, for example "English", the same value written to
     * SettingsKey.LANGUAGE.
     */
    @JvmStatic
    fun isLanguage(strLang: String) : Boolean {
        return code.displayName == strLang
    }

    /**
     * Hebrew text is only trimmed, Arabic and Persian go through BidiConverter, and every other
     * language gets the bundle entry unchanged. HE is tested first because isCurrentRtl is also
     * true for it.
     */
    @JvmStatic
    fun getString(fieldName: String): String {
        var res: String
        res = if (code == Language.HE) {
            curr.get(fieldName).let { trimString(it) }
        } else if (isCurrentRtl()) {
            bidiConverter.convert(curr.get(fieldName))
        } else curr.get(fieldName)

        return res
    }

    // RTL languages join the words in reverse order
    @JvmStatic
    fun combine(vararg words: String): String {
        // Example: words "a", "b" give "ab" in LTR languages and "ba" in Hebrew. For AR and FA the
        // reversed words are wrapped in U+202B and U+202C, and the whole string is reversed char
        // by char into U+202C, "a", "b", U+202B before BidiConverter runs.
        var res: String
        val strBuild: StringBuilder = StringBuilder()
        res = if (code == Language.HE) {
            for (i in words.indices.reversed()) {
                strBuild.append(words[i])
            }
            if (AppLog.enabled) Logger.app.log("app", "Lang.comb strBuild res = " + strBuild)
            strBuild.toString()
        } else if (isCurrentRtl()) {
            strBuild.append("\u202B")
            for (i in words.indices.reversed()) {
                strBuild.append(words[i])
                if (AppLog.enabled) Logger.app.log("app", "Lang.comb word[$i] = " + words[i])
            }
            strBuild.append("\u202C")
            if (AppLog.enabled) Logger.app.log("app", "Lang.comb strBuild res = " + strBuild)
            bidiConverter.convert(strBuild.reverse().toString())
        } else words.forEach {
            strBuild.append(it)
        }.let {
            strBuild.toString()
        }
        return res
    }

    /**
     * Joins words in the given order whatever the language, unlike combine.
     */
    @JvmStatic
    fun concat(vararg words: String): String {
        var res: String
        val strBuilder: StringBuilder = StringBuilder()
        res = words.forEach {
            strBuilder.append(it)
        }.let {
            strBuilder.toString()
        }

        return res
    }

    /**
     * Hebrew reads the raw entry and checks its untrimmed length; if it fits it is trimmed,
     * otherwise splitLines runs with reversal forced on. Other languages take getString's output
     * and the caller's reverse flag, and splitLines leaves short text unchanged.
     */
    @JvmStatic
    fun getFittedText(fieldName: String, maxLength: Int, reverse: Boolean = false): String {
        val strWithoutLineSplit: String = if (code === Language.HE) curr.get(fieldName) else getString(fieldName)
        return if (code === Language.HE && strWithoutLineSplit.length <= maxLength) {
            strWithoutLineSplit.trim()
        } else {
            splitLines(
                strWithoutLineSplit,
                maxLength, code === Language.HE || reverse
            )
        }
    }

    @JvmStatic
    fun get(fieldName: String): String = getString(fieldName)

    @JvmStatic
    fun getEng(fieldName: String): String = engBundle.get(fieldName)

    /**
     * Entry of the current bundle without the Hebrew trim or the AR/FA bidi conversion of
     * getString.
     */
    @JvmStatic
    fun getRawString(fieldName: String): String {
        return curr.get(fieldName)
    }

    /**
     * Gives EN before any language is loaded, where reading code directly would throw
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    fun getCurrentLanguage(): Language {
        return if (::code.isInitialized) code else Language.EN
    }

    /**
     * Builds the list only once; after a language change it stays as it was until updateLangCodes
     * is called again.
     */
    @JvmStatic
    fun getAvailableLanguages(): Array<Language> {
        return if (!::showLangCodes.isInitialized) {
            updateLangCodes()
        } else {
            showLangCodes
        }
    }

    /**
     * The limit defaults to 30 for AR, FA and HE, where any newline also counts as long, and to 40
     * otherwise; the Elvis binds before the comparison. Example: a 35-char single line is long in
     * Arabic but not in English.
     */
    @JvmStatic
    fun isLongText(txt: String, lenthCheck : Int? = null): Boolean {
        if (isCurrentRtl()) {
            if (txt.contains("\n") || txt.length > lenthCheck ?: 30) {
                return true
            }
        }else{
            if(txt.length > lenthCheck ?: 40) {
                return true
            }
        }
        return false
    }

    private fun trimString(s: String): String {
        return s.trim()
    }

    /**
     * Runs setLanguage, so the language is also written to GameSettings and sent to the service
     * API.
     */
    @JvmStatic
    fun loadFromSettings(code: Language) {
        if (AppLog.enabled) Logger.app.log("app", "LANG: LOAD LANG FROM SETTINGS code = " + code)
        setLanguage(code)
    }
}
