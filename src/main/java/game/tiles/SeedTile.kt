/*
 * Draws one seed's picture as a square board piece and can animate it falling into a cell. A
 * pooled tile is cleared by reset and filled in by setSeedAt, which also lifts it to the start
 * line. From there, putToBoard drops it with an animation that ends by calling the placement
 * listener, while showAt places it at once with no callback. Both paths register the tile in
 * BoardState.tilesByName, and the tile never takes touch input.
 */
package game.tiles

import app.ads.ResourcesManager
import app.ai.BoardState
import app.ai.getCellFromList
import app.ai.dropDuration
import app.checker.BoardLayout
import app.checker.Easings
import app.debug.AppLog
import app.game.GameSettings
import com.veldenix.shared.multiplayer.data.Seed
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Pool
import app.platform.Logger
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion

/**
 * Tile object for an instance of a seed
 */
class SeedTile(private var row: Int = -1, private var col: Int = -1, private var seed: Seed? = null) :
    Actor(), Pool.Poolable {

    private var seedRegion: TextureRegion? = null
    private var startMovePosCenterY: Float = 0f

    /**
     * Must be set before a putToBoard animation ends, because the end step calls it.
     */
    lateinit var listener: PlacementListener

    private val tag = "GameLogic"

    init {
        touchable = Touchable.disabled
        hide()
        width = BoardLayout.getBoardMargin()
        height = BoardLayout.getBoardMargin()
        setOrigin(Align.center)
        updateSeedRegion()
    }

    private fun updateSeedRegion() {
        // A null seed leaves the previous region in place; only reset clears it.
        seed?.let { s ->
            seedRegion = when (s) {
                Seed.CROSS -> ResourcesManager.checkerRegions[GameSettings.checkerSet.crossKey]
                Seed.NOUGHT -> ResourcesManager.checkerRegions[GameSettings.checkerSet.noughtKey]
                else -> null
            }
        }
    }

    /**
     * Throws if seed is null when the drop ends, so setSeedAt has to run before putToBoard.
     */
    private fun putAfterAnimation() = listener.onPlaced(row, col, seed!!)

    override fun draw(batch: Batch?, parentAlpha: Float) {
        seedRegion?.let {
            batch?.draw(it, x, y, originX, originY, width, height, scaleX, scaleY, rotation)
        }
    }

    fun putToBoard() {
        // The key is the row then the column joined as text, so row 2, column 5 gives "25".
        BoardState.tilesByName.put("$row$col", this)
        val centerPos = BoardState.points.getCellFromList(row, col)
        // Only x jumps to the cell centre, and y keeps its start-line value, so the move is a
        // straight vertical drop. For example, with tileHeight 100 and height 40 the tile starts
        // at y 80, and a cell centre of 300 ends it at 280.
        x = centerPos.x - width / 2
        if (AppLog.IS_LOGS_ON) Logger.d(
            tag,
            "Tile put to row,col: {$row, $col} dest[$x][${centerPos.y - height / 2}]"
        )

        val moveAction =
            Actions.moveTo(
                x,
                centerPos.y - height / 2,
                dropDuration(row), Easings.drop()
            )
        // The listener fires only after the move completes; hide clears actions, which cancels
        // both the drop and the callback.
        addAction(
            Actions.sequence(
                moveAction,
                Actions.run {
                    putAfterAnimation()
                }
            )
        )
    }

    fun hide() {
        isVisible = false
        clearActions()
    }

    fun setSeedAt(row: Int, col: Int, seed: Seed) {
        this.row = row
        this.col = col
        this.seed = seed
        // Centres the tile vertically on the start line, ready for putToBoard to drop it from
        // there.
        y = BoardState.tileHeight - height / 2
        // Undoes any earlier scaling so a reused tile draws at full size.
        setScale(1F, 1F)
        updateSeedRegion()
    }

    fun showAt(row: Int, col: Int, seed: Seed) {
        setSeedAt(row, col, seed)
        val centerPos = BoardState.points.getCellFromList(row, col)
        x = centerPos.x - width / 2
        y = centerPos.y - height / 2
        isVisible = true
        BoardState.tilesByName.put("$row$col", this)
    }

    fun showInStartArea(col: Int) {
        // columnWidths is used as the column's centre x, with the tile shifted left by half its
        // width; row is left unchanged.
        x = BoardState.columnWidths[col] - width / 2
        this.col = col
        startMovePosCenterY = BoardState.tileHeight
        y = startMovePosCenterY - height / 2
        isVisible = true

        if (AppLog.IS_LOGS_ON) Logger.d(
            tag,
            "Tile showInStartArea row,col: {$row, $col} xy[$x][$y], startMovePosCenterY = $startMovePosCenterY"
        )
    }

    /**
     * Called when the tile goes back to its pool; with seed and region null it draws nothing until
     * setSeedAt runs again.
     */
    override fun reset() {
        row = -1
        col = -1
        seed = null
        seedRegion = null
        hide()
    }
}
