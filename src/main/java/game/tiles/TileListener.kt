/*
 * Callbacks from the start-area tile when it puts or finishes sliding.
 */
package game.tiles

import com.veldenix.shared.multiplayer.data.Seed

interface TileListener {
    fun onPutToColumn(col: Int, seed: Seed)
    fun onMoveFinished(col: Int, seed: Seed)
}
