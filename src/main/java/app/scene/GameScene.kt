package app.scene

import app.actions.Actions
import app.ads.SoundManager
import app.ai.BoardState
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.b_2
import com.badlogic.gdx.scenes.scene2d.utils.e_2
import com.badlogic.gdx.utils.d0_2
import game.tiles.PlacementListener
import game.tiles.SeedTile

class GameScene{

    private class ActionInvoker(private val scene: GameScene) : () -> Unit {
        override fun invoke() {
            scene.removeAdIcons()
        }
    }

    /* ====================== TILE ACTOR POOL ====================== */

    private class TileActorPool(
        capacity: Int,
        private val scene: GameScene
    ) : d0_2<SeedTile>(capacity, capacity) {

        override fun newObject(): SeedTile {
            val tile = SeedTile()
            // The listener is fetched from scene.logic once, when the tile is created, and kept
            // for every later reuse.
            val listener: PlacementListener = scene.logic.getTileListener()
            tile.listener = listener
            BoardState.boardGroup.addActor(tile)
            return tile
        }

        override fun obtain(): SeedTile {
            val tile = super.obtain()
            // Every tile handed out is added to BoardState.boardGroup, whether it was just created
            // or reused.
            BoardState.boardGroup.addActor(tile)
            return tile
        }
    }


    /* ====================== TOUCH FEEDBACK LISTENERS ====================== */

    private class TouchFeedbackListener(
        private val animated: Boolean,
        private val actor: b_2,
        private val playSound: Boolean,
        private val scene: GameScene
    ) : e_2() {

        /**
         * Press feedback shrinks to 0.9 over 0.05s and returns to 1 over 0.05s, about 0.1s in
         * total.
         */
        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            if (animated) actor.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1f, 1f, 0.05f)
                )
            )
            if (playSound) SoundManager.playTapSound()
            // The restart runs on the press itself, not on release. The scale animation and sound
            // only start here.
            scene.restartClicked()
            return false
        }
    }

    /**
     * This matches the listener above except that the press calls onSelectNewGame instead of
     * restartClicked.
     */
    private class TouchFeedbackRestartListener(
        private val animated: Boolean,
        private val actor: b_2,
        private val playSound: Boolean,
        private val scene: GameScene
    ) : e_2() {

        override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            if (animated) actor.addAction(
                Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f),
                    Actions.scaleTo(1f, 1f, 0.05f)
                )
            )
            if (playSound) SoundManager.playTapSound()
            scene.onSelectNewGame()
            return false
        }
    }
}
