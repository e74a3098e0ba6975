package app.debug

/**
 * Checks and tidies the player names typed in the profile and online dialogs.
 */
object UsernameValidator {
    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 12

    private val spaces = Regex("\\s+")

    /**
     * True when the trimmed name has MIN_LENGTH to MAX_LENGTH characters, at least one of them a
     * letter, and only letters, digits, spaces, '_', '-' and '.'.
     *
     * @throws IllegalArgumentException for an empty or blank name
     */
    @JvmStatic
    fun validate(username: String): Boolean {
        val name = username.trim()
        // Blank input throws instead of returning false.
        require(name.isNotEmpty()) { "The username is blank" }
        // isLetter and isLetterOrDigit accept letters and digits of any script. A name of only
        // digits and symbols fails.
        return name.length in MIN_LENGTH..MAX_LENGTH &&
            name.any { it.isLetter() } &&
            name.all { it.isLetterOrDigit() || it == ' ' || it == '_' || it == '-' || it == '.' }
    }

    /**
     * The name as shown: trimmed, runs of white space made one space, cut to MAX_LENGTH.
     */
    @JvmStatic
    fun normalize(username: String): String = username.trim().replace(spaces, " ").take(MAX_LENGTH).trim()
}
