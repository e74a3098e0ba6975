package app.unlock

import app.ads.ResourcesManager
import app.ads.SceneManager
import app.checker.GameTheme

/**
 * Base class for overlay scenes; prepares the resources of its overlay type when created.
 */
abstract class BaseSubScene(subSceneType: SceneManager.OverlayType) {
    private val game: GameTheme = ResourcesManager.settings
    /**
     * Set once in init from the constructor argument.
     */
    private val subSceneType: SceneManager.OverlayType

    init {
        this.subSceneType = subSceneType
        // Overlay types without a branch, such as CONTACTS, load nothing here, so their subclasses
        // load their own resources.
        when (subSceneType) {
            SceneManager.OverlayType.SHOP -> game.loadShopResources()
            SceneManager.OverlayType.UNLOCK -> game.loadUnlockResources()
            SceneManager.OverlayType.ONLINE_AUTH -> game.loadOnlineAuthResources()
            SceneManager.OverlayType.PAUSE_GAME -> game.loadPauseResources()
            else -> {}
        }
    }

    /** Closes the overlay; subclasses with a close path override it. */
    open fun onClose() {}
}
