/*
 * Base for screens, covering setup, drawing and input. Construction loads the theme assets for the
 * scene type, builds a stage whose viewport depends on screen width and layout ratio, then routes
 * input first to the stage and then to a back-key listener. Each frame, render clears to the
 * theme's background colour, advances the stage and draws it. Subclasses supply onBackPressed and
 * may call createBackgroundTable before reading background.
 */
package app.scene

import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.SoundManager
import app.checker.BoardLayout
import app.checker.GameTheme
import app.debug.AppLog
import app.util.StageDisposer
import app.view.DefaultViewport
import app.view.WideScreenViewport
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table

abstract class BaseScene(val sceneType: SceneManager.SceneType) : Screen {
    @JvmField protected val game: GameTheme = ResourcesManager.settings
    // The same theme under the names the scenes written in Java read it by
    @JvmField protected val theme: GameTheme = game
    @JvmField protected val palette: GameTheme = game
    protected lateinit var background: TextureRegion
    @JvmField val stage: Stage

    init {
        AppLog.logDebug("BaseScene start init $sceneType")

        // Scene types not listed fall to the else branch and load no theme assets.
        when (sceneType) {
            SceneManager.SceneType.CONSENT -> game.loadConsentTheme()
            SceneManager.SceneType.AGE_CHOICE -> game.loadAgeChoiceTheme()
            SceneManager.SceneType.MAIN_MENU -> game.loadMainMenuTheme()
            SceneManager.SceneType.PRE_GAME,
            SceneManager.SceneType.ONLINE_PRE_GAME -> game.loadPreGameTheme()
            SceneManager.SceneType.GAME,
            SceneManager.SceneType.ONLINE_GAME -> game.loadGameTheme()
            SceneManager.SceneType.ONLINE_MULTIPLAYER -> game.loadOnlineMultiplayerTheme()
            SceneManager.SceneType.PROFILE -> game.loadProfileTheme()
            else -> {}
        }

        // The branches are checked in order, so a screen 320 pixels wide or less gets
        // DefaultViewport even if its layout is wide. Only a wide ratio that is not special gets
        // WideScreenViewport.
        stage = when {
            Gdx.graphics.width <= 320 ->
                Stage(DefaultViewport(BoardLayout.REFERENCE_WIDTH, BoardLayout.REFERENCE_HEIGHT))
            BoardLayout.current().isSpecialRatio() ->
                Stage(DefaultViewport(BoardLayout.REFERENCE_WIDTH, BoardLayout.REFERENCE_HEIGHT))
            BoardLayout.current().isWideRatio() ->
                Stage(WideScreenViewport(BoardLayout.REFERENCE_WIDTH, BoardLayout.REFERENCE_HEIGHT))
            else ->
                Stage(DefaultViewport(BoardLayout.REFERENCE_WIDTH, BoardLayout.REFERENCE_HEIGHT))
        }
        // This must run after stage is assigned, because the multiplexer is built with the stage.
        initInput()
        AppLog.logDebug("BaseScene end init")
    }
    private fun initInput() {
        val backKeyListener = object : InputAdapter() {
            override fun keyDown(keycode: Int): Boolean {
                // Returning true consumes back or escape. Any other key returns false and is left
                // unhandled.
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    SoundManager.playTapSound()
                    onBackPressed()
                    return true
                }
                return false
            }
        }
        Gdx.input.isCatchBackKey = true
        // The stage sees each event first. The listener gets a key only when the stage does not
        // handle it.
        val inputMultiplexer = InputMultiplexer(stage, backKeyListener)
        // This replaces the app-wide input processor, so the most recently constructed scene
        // receives input.
        Gdx.input.inputProcessor = inputMultiplexer
    }

    /**
     * The true argument re-centres the camera on the viewport after each resize.
     */
    override fun resize(width: Int, height: Int) { stage.viewport.update(width, height, true) }
    override fun render(delta: Float) {
        val color = ResourcesManager.settings.backgroundColor()
        // Alpha is always 1, whatever the theme colour's own alpha.
        Gdx.gl.glClearColor(color.r, color.g, color.b, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // Actors advance by the graphics frame time, not by the delta argument.
        stage.act(Gdx.graphics.deltaTime)
        stage.draw()
    }
    // Scenes that do nothing on these Screen events need not override them
    override fun show() {}
    override fun hide() {}
    override fun pause() {}
    override fun resume() {}

    override fun dispose() {
        if (AppLog.enabled) Gdx.app.log("app", "BaseScene dispose")
        StageDisposer.dispose(stage)
    }
    /**
     * Sets the background field as a side effect, so read background only after this has been
     * called. Inside apply the plain name is the table's own background, hence this@BaseScene.
     */
    protected fun createBackgroundTable(): Table = Table().apply {
        setFillParent(true)
        // The region is cut from the texture's top-left corner at the reference width and height.
        this@BaseScene.background = TextureRegion(ResourcesManager.instance.backgroundTexture, 0, 0, BoardLayout.REFERENCE_WIDTH.toInt(), BoardLayout.REFERENCE_HEIGHT.toInt())
        add(Image(this@BaseScene.background))
    }

    abstract fun onBackPressed()
}
