package app.checker

import app.game.Lang

/**
 * Texts for the shared dialogs. Labels of right-to-left languages are built without wrapping, so
 * their text is broken into lines here.
 */
object TextFormatter {
    /**
     * Joins parts in the reading order of the current language, as Lang.combine does. For a
     * right-to-left language the result is then split into lines of at most s characters.
     */
    fun format(vararg parts: String, s: Int): String {
        // Parts are joined first and split afterwards, so line breaks fall on the whole text.
        // Left-to-right text comes back unsplit, whatever s is.
        val text = Lang.combine(*parts)
        return if (Lang.isCurrentRtl()) Lang.splitLines(text, s, false) else text
    }

    /**
     * The generic error message: "error_occured" followed by "please_try_again", split at 30
     * characters for right-to-left languages like the other error texts.
     */
    fun defaultErrorText(): String =
        format(Lang.getString("error_occured"), " ", Lang.getString("please_try_again"), s = 30)

    /**
     * The text the reusable error dialog is built with, before showError sets the real message.
     */
    fun fallbackErrorText(): String = Lang.getString("error_occured")
}
