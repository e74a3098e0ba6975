package util

import app.debug.UsernameValidator

/**
 * Player names in the online rooms, shown and checked as the profile does.
 */
object NameFormat {
    /**
     * Both calls delegate entirely to UsernameValidator, so its rules apply here unchanged.
     */
    @JvmStatic
    fun format(username: String): String = UsernameValidator.normalize(username)

    /**
     * @throws IllegalArgumentException for an empty or blank name
     */
    @JvmStatic
    fun isValid(username: String): Boolean = UsernameValidator.validate(username)
}
