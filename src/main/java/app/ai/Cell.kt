/*
 * Board square with fixed coordinates and a mutable seed that is EMPTY by default.
 */
package app.ai

import com.veldenix.shared.multiplayer.data.Seed

class Cell @JvmOverloads constructor(val row: Int, val column: Int, value: Seed = Seed.EMPTY) {

    @JvmField
    var seed: Seed = value

    /**
     * A row or column of -1 counts as empty whatever the seed.
     */
    fun isEmpty(): Boolean = (row == -1 || column == -1) || seed == null || seed == Seed.EMPTY
}
