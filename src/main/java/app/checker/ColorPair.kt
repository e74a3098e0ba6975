package app.checker

import app.game.PieceColor
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * A colour pairing with its size; active (= locked) defaults to true and the markers start null
 * until set.
 */
class ColorPair(val size: Int, @JvmField val xColor: PieceColor, @JvmField val oColor: PieceColor, @get:JvmName("isActive") var active: Boolean = true)
{
    var primaryMarker: TextureRegion? = null
    var secondaryMarker: TextureRegion? = null

    /**
     * "+" joins the two colours, for example "red+blue".
     */
    fun formatPlus() = "$xColor+$oColor"
    fun formatAmpersand() = "$xColor&$oColor"

    /** Position of the set in GameSetup.pairs(); set 0 is open from the start. */
    val id: Int get() = size

    /** A locked set shows the unlock badge in the pre-game screen; the same flag as active. */
    var isLocked: Boolean
        get() = active
        set(value) { active = value }

    val key: String get() = formatPlus()

    /** Keys of the two checker pictures in ResourcesManager.checkerRegions: the colour names. */
    val crossKey: String get() = xColor.name
    val noughtKey: String get() = oColor.name

    val playerOneMarker: TextureRegion? get() = primaryMarker
    val playerTwoMarker: TextureRegion? get() = secondaryMarker

    /** Glow checkers carry a halo and are drawn larger; plain ones are compact. */
    val style: Style get() = if (xColor.isGlow) Style.GLOW else Style.PLAIN

    enum class Style {
        PLAIN,
        GLOW;

        fun isCompact(): Boolean = this == PLAIN
    }
}
