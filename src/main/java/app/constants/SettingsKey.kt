/*
 * Settings keys, each with a numeric id, a string key and a mutable value that starts null and is
 * set through setValue or the value setter.
 */
package app.constants

/**
 * Enum constants are single instances, so a value set here is seen by every user of that key.
 */
enum class SettingsKey(private val id: Int, val key: String, @set:JvmName("assignValue") var value: String? = null) {
    AGE(id = 1001, key = "selectedAge"),

    RATING_VAL(id = 1002, key = "rating"),
    BOARD_SIZE(id = 1003, key = "selectedBoardSize"),
    BACKGROUND(id = 1004, key = "selectedBgr"),
    XO_SET(id = 1005, key = "selectedSetXO"),

    DEVICE_ASPECT_RATIO(id = 1100, key = "deviceAspectRatio"),
    DEVICE_DIAGONAL(id = 1110, key = "deviceDiagonal"),
    DEVICE_WIDTH_HEIGHT(id = 1120, key = "deviceWidthHeight"),
    DEVICE_SCREEN_INFO(id = 1130, key = "deviceScreenInfo"),

    LANGUAGE(id = 1140, key = "selectedLanguage");

    fun setValue(value: String?) {
        this.value = value
    }

}
