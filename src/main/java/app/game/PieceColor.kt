/*
 * Piece colors with hex codes; isGlow relies on declaration order, so the four glow colors must
 * stay after the six plain ones.
 */
package app.game

enum class PieceColor(val hex: String) {
    red("#ff4747"),
    yellow("#f9fe71"),
    blue("#4f8dff"),
    green("#7dff63"),
    white("#eeeeee"),
    black("#333333"),
    red_glow("#ff4747"),
    cyan_glow("#6bd0ff"),
    pink_glow("#ff699a"),
    green_glow("#7dff63");

    val isGlow: Boolean get() = ordinal >= 6
}
