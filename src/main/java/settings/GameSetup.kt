package settings

import app.checker.ColorPair
import app.game.PieceColor

/**
 * The checker-set catalogue: the cross and nought colour of every set, in the order that gives
 * each set its id (GameRegistry.registerGames), and the map of the registered sets by key.
 */
object GameSetup {

    /**
     * A LinkedHashMap keeps insertion order, which is what gives colorMap() its id order.
     */
    private val colorMap: MutableMap<String, ColorPair> = LinkedHashMap()

    /**
     * Each pair is cross colour then nought colour. A pair's index is its set's id, so reordering
     * the list changes saved ids.
     */
    @JvmStatic
    fun pairs(): List<Pair<PieceColor, PieceColor>> = listOf(
        PieceColor.red to PieceColor.yellow,
        PieceColor.blue to PieceColor.yellow,
        PieceColor.green to PieceColor.red,
        PieceColor.white to PieceColor.black,
        PieceColor.red_glow to PieceColor.cyan_glow,
        PieceColor.pink_glow to PieceColor.green_glow
    )

    /**
     * Registered sets by ColorPair.key, in id order.
     */
    @JvmStatic
    fun colorMap(): MutableMap<String, ColorPair> = colorMap
}
