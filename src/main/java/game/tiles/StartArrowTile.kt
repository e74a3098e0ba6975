/*
 * Shows the seed about to be played above an arrow in the strip over the board and lets the player
 * choose its column. setSeed and init must run before use: init sizes the actor and adds touch
 * handling, and setLocked opens or closes it to input. When a drag is released, a downward swipe
 * hands the seed to TileListener.onPutToColumn at once. Any other release slides the tile to the
 * column under it and reports onMoveFinished. moveInStartArea and moveAndPut drive the same slides
 * from code, the latter ending in a put.
 */
package game.tiles

import app.ads.ResourcesManager
import app.ai.BoardState
import app.ai.SwipeDirection
import app.ai.SwipeUtils.classifySwipe
import app.ai.columnAt
import app.ai.slideDuration
import app.checker.BoardLayout
import app.checker.Easings
import app.debug.AppLog
import app.game.GameSettings
import com.veldenix.shared.multiplayer.data.Seed
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.utils.Align
import app.platform.Logger
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tile in the start area, drawn as the current seed above an arrow.
 * Dragging moves it between columns, a swipe down puts it into the column.
 */
class StartArrowTile : Actor() {

    /**
     * setSeed must run before any put or finished move, since those pass this value to the
     * listener.
     */
    private lateinit var currSeed: Seed
    private var arrowRegion: TextureRegion? = null
    private var seedRegion: TextureRegion? = null
    /**
     * Must be set before any release or completed slide, since each of them reports to it.
     */
    lateinit var listener: TileListener
    val tag = "GameLogic"

    // horizontal offset that centers the arrow under the seed
    private var startOffsetX = 0f
    /**
     * The column the tile sits on or is sliding towards; it is updated when a slide starts, not
     * when it ends.
     */
    var currColumn: Int = 0
        private set
    private var startPosY: Float = 0f

    /**
     * Hold the actor's position at touch-down, not the finger's, and are compared with the
     * position on release to classify the swipe.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f

    /**
     * These start from the layout at construction; init recomputes tileSize and tileY.
     */
    private var tileSize = BoardLayout.getBoardMargin()
    private val halfHeight = BoardLayout.getToolbarHeight() / 2F
    private val startY = BoardLayout.getToolbarHeight() + BoardLayout.getToolbarInset()
    private var tileY = BoardLayout.getToolbarHeight() + tileSize / 2F + BoardLayout.getToolbarInset()

    /**
     * Set by setTouchLock; in this class it is read only for logging.
     */
    private val isMoving = AtomicBoolean(false)

    fun setSeed(seed: Seed) {
        currSeed = seed
        // The seed picture goes into seedRegion whichever seed it is; any other seed value
        // clears it and nothing is drawn above the arrow.
        seedRegion = when (currSeed) {
            Seed.CROSS -> ResourcesManager.checkerRegions[GameSettings.checkerSet.crossKey]
            Seed.NOUGHT -> ResourcesManager.checkerRegions[GameSettings.checkerSet.noughtKey]
            else -> null
        }
    }

    /**
     * Each call adds another touch listener, so repeated calls would make one touch be handled
     * several times.
     */
    fun init() {
        if (AppLog.IS_LOGS_ON) Logger.d(tag, "PrepareTileWithStartArrow init")
        // Input stays off until setLocked(false).
        touchable = Touchable.disabled
        tileSize = BoardLayout.getBoardMargin()
        tileY = BoardLayout.getToolbarHeight() + tileSize / 2F + BoardLayout.getToolbarInset()
        arrowRegion = ResourcesManager.gameArrowPutChecker
        width = tileSize
        // The height spans the arrow strip, the inset and one tile: toolbar 80, inset 10 and tile
        // 60 give 150.
        height = BoardLayout.getToolbarHeight() + tileSize + BoardLayout.getToolbarInset()

        y = 0F
        // For example, width 60 and arrow width 40 give an offset of 10, which centres the arrow
        // under the seed.
        startOffsetX = (width - BoardLayout.arrowWidth) / 2

        setOrigin(Align.center)
        addTouchListeners()
    }

    fun setLocked(lock: Boolean) {
        if (AppLog.IS_LOGS_ON) Logger.d(tag, "PrepareTileWithStartArrow lock = $lock")
        // Locking both stops hit detection and sets the move flag; unlocking clears both.
        touchable = if (lock) Touchable.disabled else Touchable.enabled
        setTouchLock(lock)
    }

    private fun setTouchLock(isLock: Boolean) {
        if (AppLog.IS_LOGS_ON) Logger.d(tag, "PrepareTileWithStartArrow lockTouch isLock = $isLock")
        isMoving.set(isLock)
    }

    /**
     * Clears only the move flag, and touchable stays as setLocked left it.
     */
    private fun onMoveInStartAreaFinished() {
        setTouchLock(false)
        listener.onMoveFinished(currColumn, currSeed)
    }

    private fun putAfterMove(col: Int) = putToColumn(col)

    private fun addTouchListeners() =
        addListener(
            object : InputListener() {
                override fun touchDown(
                    event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int
                ): Boolean {
                    if (AppLog.IS_LOGS_ON) Logger.d(
                        tag,
                        "PrepareTileWithStartArrow touchDown x = $x, y = $y, pointer=$pointer, event=$event"
                    )
                    // Only the first pointer starts a drag; returning false means this listener
                    // gets no drag or release for any other finger.
                    if (pointer > 0) return false

                    // Stores the actor's own position, so the swipe is measured by how far the
                    // tile itself moved.
                    touchDownX = this@StartArrowTile.x
                    touchDownY = this@StartArrowTile.y
                    return true
                }

                override fun touchDragged(event: InputEvent?, x: Float, y: Float, pointer: Int) {
                    if (AppLog.IS_LOGS_ON) Logger.d(
                        tag,
                        "PrepareTileWithStartArrow touchDragged x = $x, y = $y"
                    )

                    // x and y are local to the tile, so this keeps the finger over the tile's
                    // horizontal centre and moves the tile's bottom under the finger. For example,
                    // a touch at local x 70 on a tile 100 wide shifts it right by 20.
                    this@StartArrowTile.moveBy(x - width / 2, y)
                }

                override fun touchUp(
                    event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int
                ) {
                    if (AppLog.IS_LOGS_ON) Logger.d(
                        tag,
                        "PrepareTileWithStartArrow touchUp x = $x, y = $y, isMoving)=${isMoving.get()}"
                    )

                    // Compares the tile position at touch-down with its current one, which the
                    // drag handler has been moving.
                    val direction = classifySwipe(
                        touchDownX, touchDownY, this@StartArrowTile.x, this@StartArrowTile.y
                    )

                    // The column is picked from the tile's left-edge x after the drag.
                    val destCol = columnAt(this@StartArrowTile.x)
                    if (AppLog.IS_LOGS_ON) Logger.d(
                        tag,
                        "PrepareTileWithStartArrow xyOnFirstTouchDown[$touchDownX][$touchDownY] tile.xy=${this@StartArrowTile.x},${this@StartArrowTile.y}, dir=$direction, destCol=$destCol"
                    )

                    // A downward swipe puts at once without first sliding to the column centre;
                    // any other result, including no movement at all, slides or snaps to destCol.
                    if (direction === SwipeDirection.DOWN) {
                        putToColumn(destCol)
                        return
                    }
                    moveInStartArea(destCol)
                }
            })

    private fun putToColumn(dstCol: Int) {
        currColumn = dstCol
        if (AppLog.IS_LOGS_ON) Logger.d(tag, "PrepareTileWithStartArrow startPutToColumn")
        // The tile is hidden and its actions cleared before the listener runs; the drop itself is
        // left to the listener.
        hide()
        listener.onPutToColumn(dstCol, currSeed)
    }

    fun setStartPosition(dstColumn: Int) {
        // columnWidths gives the column's centre x, hence the shift by half the width.
        val newX = BoardState.columnWidths[dstColumn]
        currColumn = dstColumn
        x = newX - width / 2
        startPosY = y
        isVisible = true

        if (AppLog.IS_LOGS_ON) Logger.d(
            tag, "PrepareTileWithStartArrow setStartPosition to col=[$currColumn]"
        )
    }

    fun moveInStartArea(destCol: Int) {
        if (AppLog.IS_LOGS_ON) Logger.d(
            tag, "PrepareTileWithStartArrow moveInStartArea to destCol=[$destCol], currColumn=$currColumn"
        )

        // No animation in the same column: the tile snaps back to its centre, and the listener is
        // still notified so callers always get onMoveFinished.
        if (currColumn == destCol) {
            x = BoardState.columnWidths[destCol] - width / 2
            listener.onMoveFinished(currColumn, currSeed)
            return
        }

        val newX = BoardState.columnWidths[destCol]
        // The duration is computed from the old column before currColumn changes, so the order of
        // these two lines matters.
        val animationDuration = slideDuration(currColumn, destCol)
        currColumn = destCol

        // Keeps the current y, so any vertical drag offset stays; drawing ignores y anyway.
        val moveAction =
            Actions.moveTo(newX - width / 2, y, animationDuration, Easings.slide())

        addAction(
            Actions.sequence(
                moveAction,
                Actions.run {
                    // Runs only if the slide completes, because hide clears pending actions.
                    onMoveInStartAreaFinished()
                },
            )
        )
    }

    fun moveAndPut(destCol: Int) {
        if (AppLog.IS_LOGS_ON) Logger.d(
            tag, "PrepareTileWithStartArrow moveInStartAreaAndStartToPut to destCol=[$destCol], currColumn=$currColumn"
        )

        // Same column: puts immediately with no slide.
        if (currColumn == destCol) {
            putToColumn(destCol)
            return
        }
        val newX = BoardState.columnWidths[destCol]
        val animationDuration = slideDuration(currColumn, destCol)
        // currColumn changes now, before the slide ends, while putAfterMove gets destCol directly.
        currColumn = destCol

        val moveAction =
            Actions.moveTo(newX - width / 2, y, animationDuration, Easings.slide())

        addAction(
            Actions.sequence(
                moveAction,
                Actions.run {
                    putAfterMove(destCol)
                },
            )
        )
    }

    /**
     * The actor's y is ignored, so only x follows drags and slides. The arrow is drawn from 0 up
     * to the toolbar height, and the seed from the toolbar height plus the inset, tileSize high. A
     * null batch throws.
     */
    override fun draw(batch: Batch?, parentAlpha: Float) {
        arrowRegion?.let {
            batch!!.draw(
                it,
                startOffsetX + x, 0F,
                originX, halfHeight,
                BoardLayout.arrowWidth, BoardLayout.getToolbarHeight(),
                scaleX, scaleY, rotation
            )
        }
        seedRegion?.let {
            batch!!.draw(
                it, this@StartArrowTile.x, startY,
                originX, tileSize / 2F, tileSize, tileSize, scaleX, scaleY, rotation
            )
        }
    }

    /**
     * Clearing actions also drops a pending slide's end step, so no finish or put callback
     * follows.
     */
    fun hide() {
        isVisible = false
        clearActions()
    }
}
