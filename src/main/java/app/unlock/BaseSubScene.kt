package app.unlock

import app.ads.ResourcesManager
import app.ads.SceneManager
import app.checker.GameTheme

/**
 * Base class for overlay scenes; prepares the resources of its overlay type when created.
 */
abstract class BaseSubScene(subSceneType: SceneManager.OverlayType) {
    private val settings: GameTheme = ResourcesManager.settings
    /**
     * Set once in init from the constructor argument.
     */
    private val subSceneType: SceneManager.OverlayType

    init {
        this.subSceneType = subSceneType
        // Overlay types without a branch, such as CONTACTS, load nothing here, so their subclasses
        // load their own resources.
        when (subSceneType) {
            SceneManager.OverlayType.SHOP -> settings.loadShopResources()
            SceneManager.OverlayType.UNLOCK -> settings.loadUnlockResources()
            SceneManager.OverlayType.ONLINE_AUTH -> settings.loadOnlineAuthResources()
            SceneManager.OverlayType.PAUSE_GAME -> settings.loadPauseResources()
            else -> {}
        }
    }

    /** Closes the overlay; subclasses with a close path override it. */
    open fun onClose() {}
}
