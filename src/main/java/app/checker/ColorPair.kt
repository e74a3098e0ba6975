package app.checker

import app.game.PieceColor
import graphics.Marker

/**
 * A colour pairing with its size; active defaults to true and the markers start null until set.
 */
class ColorPair(val size: Int, @JvmField val xColor: PieceColor, @JvmField val oColor: PieceColor, var active: Boolean = true)
{
    var primaryMarker: Marker? = null
    var secondaryMarker: Marker? = null

    /**
     * "+" joins the two colours, for example "red+blue".
     */
    fun formatPlus() = "$xColor+$oColor"
    fun formatAmpersand() = "$xColor&$oColor"
}
