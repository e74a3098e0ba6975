package app.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.scenes.scene2d.Stage

/**
 * Releases a scene's stage: input no longer reaches it, and its actors and batch are disposed.
 */
object StageDisposer {
    @JvmStatic
    fun dispose(stage: Stage) {
        // Input is detached first so no event reaches the stage after dispose. A multiplexer that
        // holds the stage is detached whole, taking its other processors with it.
        val processor = Gdx.input.inputProcessor
        if (processor === stage || (processor is InputMultiplexer && processor.processors.contains(stage, true))) {
            Gdx.input.inputProcessor = null
        }
        stage.unfocusAll()
        stage.dispose()
    }
}
