package app.checker

/**
 * The device screen as BoardLayout measured it: pixels, diagonal in inches, width/height ratio,
 * density and dots per inch.
 */
data class GameScreen(
    val width: Int,
    val height: Int,
    val diagonal: Float,
    val ratio: Float,
    val density: Float,
    val xdpi: Float,
    val ydpi: Float
)
