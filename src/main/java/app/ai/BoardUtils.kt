/*
 * Helpers that map touches and indexes to board cells, pick slide durations and lock input on the
 * board and start-area groups. All of them read BoardState or GameSettings, so those must be set
 * up first.
 */
package app.ai

import board.BoardSize
import app.debug.AppLog
import app.game.GameSettings
import app.game.Lang
import com.badlogic.gdx.scenes.scene2d.Touchable
import kotlin.math.abs

/**
 * Uses row-major order: with 7 columns, row 2 column 3 is index 17, and an index past the list's
 * end throws.
 */
fun <T : Coordinate> List<T>.getCellFromList(row: Int, column: Int): T {
    val index = (GameSettings.boardSize.columns * row + column)
    return this[index]
}

/**
 * Splits the group's width evenly across BoardState.width columns and clamps the result. With
 * width 700 and 7 columns, x 250 gives 2 and x 750 gives 6.
 */
fun columnAt(touchX: Float): Int {
    val boardWidth: Float = BoardState.boardGroup.width
    var columnFromX = (touchX / (boardWidth / BoardState.width)).toInt()
    if (columnFromX >= BoardState.width) {
        columnFromX = BoardState.width -1
    } else if (columnFromX < 0){
        columnFromX = 0
    }
    return columnFromX
}

fun BoardSize.describeBoardSize(): String =
    if (columns == 0) Lang.getString("all_boards")
    else "$columns x $rows"

/**
 * With 7 columns, half is 3 by integer division, so moving from column 0 to 4 takes 1.
 */
fun slideDuration(column: Int, targetColumn: Int): Float =
    if (abs(column - targetColumn) >= GameBoard.cols / 2) 1f else 0.5f

/**
 * Duration is 0.5 for rows past height-1 or below height/2; with height 6, rows 3 to 5 get 1.
 */
fun dropDuration(row: Int): Float =
    if (row > BoardState.height - 1 || BoardState.height / 2 > row) 0.5f else 1f

val boardTouchable: Touchable
    get() = BoardState.boardGroup.touchable

val startAreaTouchable: Touchable
    get() = BoardState.startGroup.touchable


fun setBoardLocked(locked: Boolean) {
    AppLog.logDebugTagged("GameLogic", "lockBoard = " + locked)
    BoardState.boardGroup.touchable = if (locked) Touchable.disabled else Touchable.enabled
}

/**
 * The tile animator is locked along with the start group so both refuse input together.
 */
fun setStartAreaLocked(locked: Boolean) {
    AppLog.logDebugTagged("GameLogic", "lockStartArea = " + locked)
    BoardState.startGroup.touchable = if (locked) Touchable.disabled else Touchable.enabled
    BoardState.tileAnimator.setLocked(locked)
}
