/*
 * Holds a user's age, gender, language, optional country and tablet flag, with equality and
 * hashing both built from all five fields so equal profiles hash alike.
 */
package app.ads2

import com.veldenix.shared.corebridge.Gender

/**
 * Represents a set of user identity and location data.
 */
class UserProfile(
    val age: Int,
    private val gender: Gender,
    private val appLangCode: AppLanguage,
    private val country: String?,
    private val tablet: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is UserProfile) return false

        if (age != other.age) return false
        if (gender != other.gender) return false

        if (appLangCode != other.appLangCode) return false

        // Two null countries count as equal.
        if (country != other.country) return false

        return tablet == other.tablet
    }

    override fun hashCode(): Int {
        var result = age
        result = 31 * result + gender.hashCode()
        result = 31 * result + appLangCode.hashCode()
        // A null country adds 0; with age 10, the sum grows from 10 to 310 plus the gender hash,
        // then repeats per field.
        result = 31 * result + (country?.hashCode()?: 0)
        result = 31 * result + tablet.hashCode()
        return result
    }

    override fun toString(): String =
        "{ " +
               "age: $age, " +
               "appLangCode: $appLangCode, " +
               "country=$country, " +
               "tablet=$tablet" +
            " }"
}
