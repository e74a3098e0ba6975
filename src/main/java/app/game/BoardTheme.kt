/*
 * Two board themes, each carrying a lower-case color name as its text value.
 */
package app.game

enum class BoardTheme(val colorName: String) { BOARD_YELLOW_GRADIENT("yellow"), BOARD_CLASSIC_BLUE("blue") }
