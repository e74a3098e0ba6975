package app.ai

import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.utils.Pool
import game.tiles.SeedTile
import game.tiles.StartArrowTile

/**
 * Shared board state held as a singleton; GameScene sets the sizes (width = columns, height = rows)
 * and fills the lists when it builds the board.
 */
object BoardState {

    var width = 0
    var height = 0
    var tileWidth: Float = 0f
    var tileHeight: Float = 0f
    @JvmField
    val columnWidths: ArrayList<Float> = ArrayList()
    @JvmField
    val points: ArrayList<Point> = ArrayList()

    @JvmField
    val tilesByName: HashMap<String, SeedTile> = HashMap()
    @JvmField
    val boardGroup: Group = Group()
    @JvmField
    val startGroup: Group = Group()

    /**
     * Must be assigned before first read or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var poolTiles: Pool<SeedTile>
    @JvmField
    var tileAnimator: StartArrowTile = StartArrowTile()
}
