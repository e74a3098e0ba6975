package app

import app.ads.DialogController
import app.ads.ResourcesManager
import app.ads.SceneManager
import app.ads.ServiceManager
import app.ads.SoundManager
import app.checker.BoardLayout
import app.constants.AppBridge
import app.game.GameRegistry
import app.game.GameSettings
import app.game.Lang
import app.multiplayer.MultiPlayerService
import app.remote.RemoteSettings
import com.badlogic.gdx.Game

/**
 * The libGDX application: set up by AndroidLauncher with the platform services, it loads settings,
 * language, resources, fonts and sounds, then opens the first scene.
 *
 * flavor is the build flavour ("current" or "old"); resDir is the asset folder the art is read
 * from ("" for the assets root).
 */
class GameApp(
    val flavor: String,
    val resDir: String,
    serviceApi: AppBridge,
    multiPlayerApi: MultiPlayerService,
    remoteSettingsApi: RemoteSettings
) : Game() {

    init {
        // AndroidLauncher reads ServiceManager right after this constructor, before create().
        ServiceManager.initialize(serviceApi, multiPlayerApi, remoteSettingsApi)
    }

    override fun create() {
        // Set first, so everything below that reaches the scene manager finds this game.
        SceneManager.instance.game = this

        // Also loads the online-play counters and the purchased features.
        GameSettings.loadSettings()
        GameSettings.productFlavor = flavor

        Lang.loadCountry()
        val savedLanguage = GameSettings.language
        // Null means no language has been chosen yet, so the default one is used.
        if (savedLanguage == null) {
            Lang.loadDefaultLanguage()
        } else {
            Lang.loadFromSettings(savedLanguage)
        }
        // Per-ratio dimensions and font scales; the screen size was set by AndroidLauncher.
        BoardLayout.refreshLayout()

        // Registered before the resources, which give every checker set its markers.
        GameRegistry.registerGames()

        // Theme colours, AssetManager, fonts (FontLoader), skin, checkers and background.
        ResourcesManager.resDir = resDir
        // Needs resDir, set just above, because every atlas and texture path starts with it.
        ResourcesManager.init()
        DialogController.initDialogs()

        SoundManager.loadSounds()
        // The sound state comes from the settings loaded above, and it needs the sounds loaded
        // first.
        SoundManager.setSoundOn(GameSettings.isSoundOn)
        // Starts the music when it is on.
        SoundManager.setMusicOn(GameSettings.isMusicOn)

        SceneManager.markLoading()
        SceneManager.instance.navigateToStart()
    }

    override fun dispose() {
        // libGDX's Game.dispose hides the current scene first, while its resources are still
        // loaded.
        super.dispose()
        SoundManager.dispose()
        ResourcesManager.dispose()
        GameSettings.saveSettings()
    }
}
