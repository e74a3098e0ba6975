/*
 * Difficulty levels whose label is read from Lang's current bundle on every access, so it follows
 * language changes; NONE gives an empty string.
 */
package app.game

enum class Difficulty {
    EASY,
    MEDIUM,
    EXPERT,
    ONLINE,
    NONE;

    val label: String
        get() = when (this) {
            EASY -> Lang.getString("easy")
            MEDIUM -> Lang.getString("medium")
            EXPERT -> Lang.getString("expert")
            ONLINE -> Lang.getString("online")
            NONE -> ""
        }
}
