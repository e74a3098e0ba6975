/*
 * Holds the current game scene plus move, hint and undo counters, which resetCounters zeroes
 * together.
 */
package app.achievements

import app.scene.GameScene

object GameSession {
    lateinit var gameScene: GameScene

    private var moveCount: Int = 0

    private var hintCount: Int = 0

    private var undoCount: Int = 0

    fun resetCounters() {
        moveCount = 0
        hintCount = 0
        undoCount = 0
    }
}
