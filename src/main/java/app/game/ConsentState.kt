/*
 * Consent states, from not yet known through showing the dialog to agreed or disagreed.
 */
package app.game

enum class ConsentState {
    UNKNOWN,
    NOT_REQUIRED,
    SHOW_DIALOG,
    AGREED,
    DISAGREED
}
