/*
 * Callback fired when a dropped seed tile finishes landing in its cell.
 */
package game.tiles

import com.veldenix.shared.multiplayer.data.Seed

interface PlacementListener {
    fun onPlaced(row: Int, col: Int, seed: Seed)
}
