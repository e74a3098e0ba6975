package app.ads2

import app.game.Lang

/**
 * Maps the shared consent state to the ad [ConsentState].
 */
fun toConsentState(currConsentState: app.game.ConsentState): ConsentState =
	when(currConsentState) {
		// The when has no else branch, so a new app.game.ConsentState value fails compilation
		// until it is mapped here.
		app.game.ConsentState.AGREED        -> ConsentState.AGREED
		// Each value maps to the one of the same name, so both enums must keep the same set of
		// states.
		app.game.ConsentState.DISAGREED     -> ConsentState.DISAGREED
		app.game.ConsentState.NOT_REQUIRED  -> ConsentState.NOT_REQUIRED
		app.game.ConsentState.SHOW_DIALOG   -> ConsentState.SHOW_DIALOG
		app.game.ConsentState.UNKNOWN       -> ConsentState.UNKNOWN
    }

/**
 * Maps the app language to its [AppLanguage] code.
 */
fun toLanguageCode(currLangCode: Lang.Language): AppLanguage =
    when(currLangCode) {
		// The when has no else branch, so every Lang.Language value must be mapped here. A newly
		// added language stops compilation until an AppLanguage entry exists for it.
		Lang.Language.EN -> AppLanguage.EN
		// No two languages share an AppLanguage code, so the mapping can be read back one to one.
		Lang.Language.PT -> AppLanguage.PT
		Lang.Language.ES -> AppLanguage.ES
		Lang.Language.UK -> AppLanguage.UK
		Lang.Language.RU -> AppLanguage.RU
		Lang.Language.DE -> AppLanguage.DE
		Lang.Language.FR -> AppLanguage.FR
		Lang.Language.IT -> AppLanguage.IT
		Lang.Language.HE -> AppLanguage.HE
		Lang.Language.AR -> AppLanguage.AR
		Lang.Language.FA -> AppLanguage.FA
		Lang.Language.PL -> AppLanguage.PL
		Lang.Language.SL -> AppLanguage.SL

    }
