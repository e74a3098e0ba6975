/*
 * Tutorial controller that reacts only to columns 2 and 6 and hands those steps to HowToScene. It
 * assumes the view is a HowToScene, since every scripted call casts it. Round, finish and input
 * hooks do nothing here.
 */
package app.ai

import app.debug.AppLog
import app.platform.Logger
import app.scene.GameScene
import app.scene.HowToScene
import com.veldenix.shared.multiplayer.data.Seed

class HowToLogic(gameScene: GameScene) : GameController(gameScene) {

    override fun onPutToColumn(column: Int, currSeed: Seed) {
        if (AppLog.isDebug) {
            Logger.debug("HowTo", "HowToLogic onPrepareTileWithArrowStartPutToColumn column=$column")
        }
        // Column 2 starts the first scripted step and column 6 ends the second preparation. Any
        // other column only moves the animator's start position.
        when (column) {
            2 -> (view as HowToScene).spawnTileIfMoving()
            6 -> (view as HowToScene).onSecondPrepareCompleted()
            else -> BoardState.tileAnimator.setStartPosition(column)
        }
    }

    override fun placeMove(column: Int){
        if (AppLog.isDebug) {
            Logger.debug("HowTo", "HowToLogic onBoardTouch column=$column")
        }
        // Touches on other columns are ignored. Both input areas are locked before the scene runs
        // its step, so no further touch can interrupt it.
        if (column == 2 || column == 6) {
            setBoardLocked(true)
            setStartAreaLocked(true)
            (view as HowToScene).onBoardTouch(column)
        }
    }

    protected override fun startNewRound() {
    }

    override fun onPlaced(row: Int, column: Int, seed: Seed) {
        if (AppLog.isDebug) {
            Logger.debug("HowTo", "HowToLogic onPutCompleted column=$column")
        }
        // Placements in other columns trigger nothing.
        when (column) {
            2 -> (view as HowToScene).animateTilesAndComplete()
            6 -> (view as HowToScene).completeSecondStage()
        }
    }

    override fun onMoveFinished(column: Int, currSeed: Seed) {
    }

    override fun setInputEnabled(enabled: Boolean) {
    }

    override fun onRoundEnd() {
    }
}
