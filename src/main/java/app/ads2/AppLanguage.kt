package app.ads2

/**
 * Key representation of supported app languages.
 */
enum class AppLanguage {
    /**
     * These entries mirror Lang.Language one-to-one, as the mapping in toLanguageCode requires.
     */
    EN,
    PT,
	ES,
	UK,
	RU,
	DE,
	FR,
	IT,
	HE,
	AR,
	FA,
	PL,
	SL
}
