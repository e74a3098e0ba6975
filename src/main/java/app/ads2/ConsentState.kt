package app.ads2

/**
 * Describes the state of ad consent status.
 */
enum class ConsentState {
	/**
	 * This enum mirrors app.game.ConsentState and is filled in by toConsentState.
	 */
	UNKNOWN,
	NOT_REQUIRED,
	SHOW_DIALOG,
	AGREED,
	DISAGREED
}
