/*
 * Tracks which screen the game shows and swaps it. Each change frees the assets of the outgoing
 * scene type, disposes the old Screen, loads what the incoming type needs, builds it and hands it
 * to GameApp. sceneType and currentScene change together, so the typed getters return a scene only
 * while its type is current. overlayType and currentDialog track a dialog shown over the scene.
 * One shared instance lives in the companion, game must be assigned before any scene change, and
 * navigateToStart picks the first screen.
 */
package app.ads

import app.checker.BoardLayout
import app.debug.AppLog
import app.game.GameSettings
import app.scene.AgeChoiceScene
import app.scene.BaseScene
import app.scene.ConsentScreen
import app.scene.GameScene
import app.scene.HowToScene
import app.scene.MainMenuScene
import app.scene.OnlineGameScene
import app.scene.OnlineMultiplayerScene
import app.scene.OnlinePreGameScene
import app.scene.PreGameScreen
import app.scene.ProfileScreen
import app.scene.RecommendScene
import app.unlock.BaseSubScene
import app.unlock.ShopDialog
import board.BoardSize
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import app.GameApp
import app.constants.AppBridge
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlin.reflect.cast

class SceneManager private constructor() {
    /**
     * This is updated only at the end of loadScene, after setScreen. While a scene is being
     * constructed it still names the outgoing type, so the getters return null for the incoming
     * scene.
     */
    var sceneType: SceneType = SceneType.NONE
        private set

    var overlayType: OverlayType = OverlayType.NONE

    var currentDialog: BaseSubScene? = null

    var dialogCount: Int = 0
        private set

    private var currentScene: Screen? = null

    /**
     * This must be set before the first changeScene. loadScene reaches game.setScreen only after
     * disposing the old scene and building the new one, so an unset game throws
     * UninitializedPropertyAccessException after the old scene is already torn down.
     */
    lateinit var game: GameApp

    // prepareMenu() runs only on the first main menu load
    private var showIntro = true

    val stage: Stage?
        get() = (currentScene as? BaseScene)?.stage

    val gameScene: GameScene?
        get() = getSceneIfActive(SceneType.GAME, GameScene::class)

    val onlineGameScene: OnlineGameScene?
        get() = getSceneIfActive(SceneType.ONLINE_GAME, OnlineGameScene::class)

    val onlineMultiplayerScene: OnlineMultiplayerScene?
        get() = getSceneIfActive(SceneType.ONLINE_MULTIPLAYER, OnlineMultiplayerScene::class)

    val preGameScene: PreGameScreen?
        get() = getSceneIfActive(SceneType.PRE_GAME, PreGameScreen::class)

    val profileScene: ProfileScreen?
        get() = getSceneIfActive(SceneType.PROFILE, ProfileScreen::class)

    /**
     * Returns currentScene cast to clazz only when sceneType equals type. If the stored type and
     * the real screen class disagree, including a null screen, the error is reported and null is
     * returned instead of throwing.
     */
    private fun <T: Any> getSceneIfActive(type: SceneType, clazz: KClass<T>): T? {
        return if (sceneType == type) {
            try {
                clazz.cast(currentScene)
            } catch (e: ClassCastException) {
                AppLog.reportError(e)
                null
            }
        } else null
    }

    /**
     * This is non-null only while the SHOP overlay is marked and a dialog is stored; that dialog
     * must then be a ShopDialog.
     */
    val shopDialog: ShopDialog?
        get() = if (overlayType == OverlayType.SHOP && currentDialog != null) {
            currentDialog as ShopDialog
        } else null

    /**
     * Frees what the outgoing scene loaded, with next deciding what to keep. Going from AGE_CHOICE
     * to CONSENT keeps the consent atlas, and going from GAME to HOW_TO keeps the game atlases,
     * because the next scene uses them.
     */
    private fun disposeScene(next: SceneType) {
        if (AppLog.enabled) Gdx.app.log("app", "disposeResources $sceneType, next: $next")
        when (sceneType) {
            SceneType.AGE_CHOICE -> if (next != SceneType.CONSENT) {
                ResourcesManager.instance.disposeConsent()
            }
            SceneType.CONSENT -> {
                ResourcesManager.instance.disposeConsent()
            }
            SceneType.MAIN_MENU -> {
                ResourcesManager.instance.disposeMainMenu()
                overlayType = OverlayType.NONE
            }
            SceneType.PRE_GAME, SceneType.ONLINE_PRE_GAME -> {
                ResourcesManager.instance.disposePreGame()
            }
            SceneType.GAME -> if (next != SceneType.HOW_TO) {
                ResourcesManager.instance.disposeGameAtlases()
            }
            SceneType.ONLINE_GAME -> {
                ResourcesManager.instance.disposeGameAtlases()
                // The room-creator flag belongs to a single online game, so every exit from
                // ONLINE_GAME clears it.
                GameSettings.isMeCreatedRoom = false
            }
            SceneType.ONLINE_MULTIPLAYER -> {
                ResourcesManager.instance.disposeMultiplayer()
            }
            SceneType.RECOMMEND -> {
                ResourcesManager.instance.disposeRecommend()
            }
            SceneType.PROFILE -> {
                ResourcesManager.instance.disposeProfile()
            }
            SceneType.HOW_TO -> {
                ResourcesManager.instance.disposeGameAtlases()
            }
            SceneType.NONE -> return
        }
        if (AppLog.enabled) Gdx.app.log("app", "disposeResources finished")
    }

    private fun loadScene(type: SceneType, data: Any?) {
        if (AppLog.enabled) Gdx.app.log(
            "app",
            "SceneManage loadScene -> $type, currSceneType = $sceneType"
        )
        // Assets of the old type are freed and the old Screen disposed before the new type's
        // assets load and its scene is built. For example, going from GAME to HOW_TO, the game
        // atlases survive disposeScene and loadGameAtlas runs again for HOW_TO.
        disposeScene(type)
        currentScene?.dispose()
        currentScene = when (type) {
            SceneType.AGE_CHOICE -> {
                ResourcesManager.instance.loadConsentAtlas()
                AgeChoiceScene()
            }

            SceneType.CONSENT -> {
                val resMgr = ResourcesManager.instance
                // Loading is skipped when the atlas survived a preceding AGE_CHOICE scene.
                if (!resMgr.isConsentLoaded) resMgr.loadConsentAtlas()
                ConsentScreen()
            }

            SceneType.MAIN_MENU -> {
                // This is true on the first menu load when navigateToStart did not already call
                // prepareMenu, as after the age choice.
                if (showIntro) prepareMenu()
                ResourcesManager.instance.loadMainMenuAtlas()
                MainMenuScene()
            }

            SceneType.PRE_GAME -> {
                ResourcesManager.instance.loadPreGameAtlas()
                PreGameScreen()
            }

            SceneType.ONLINE_PRE_GAME -> {
                // ONLINE_PRE_GAME and ONLINE_MULTIPLAYER both start observing rooms before their
                // scene exists; the multiplayer path also passes the boards from
                // GameSettings.getAvailableBoards().
                ServiceManager.requireInstance()
                    .multiPlayerApi
                    .observeRooms(ObserveRoomsStatus.ONLY_STORE)

                ResourcesManager.instance.loadPreGameAtlas()
                OnlinePreGameScene()
            }

            SceneType.GAME -> {
                ResourcesManager.instance.loadGameAtlas()
                GameScene()
            }

            SceneType.ONLINE_GAME -> {
                val resMgr = ResourcesManager.instance
                if (!resMgr.isCheckersLoaded) resMgr.loadCheckerSets()
                resMgr.loadGameAtlas()
                OnlineGameScene()
            }

            SceneType.ONLINE_MULTIPLAYER -> {
                ServiceManager.requireInstance()
                    .multiPlayerApi
                    .observeRooms(GameSettings.getAvailableBoards(), ObserveRoomsStatus.ONLY_STORE)

                ResourcesManager.instance.loadMultiplayerAtlas()
                // data must be a Boolean or null. changeScene passes null, and any other type
                // passed through changeSceneWithData throws ClassCastException here.
                OnlineMultiplayerScene(data as Boolean?)
            }

            SceneType.RECOMMEND -> {
                ResourcesManager.instance.loadRecommendAssets()
                RecommendScene()
            }

            SceneType.PROFILE -> {
                ResourcesManager.instance.loadProfileAtlas()
                ProfileScreen()
            }

            SceneType.HOW_TO -> {
                // The board size is forced before the atlas and checkers load, overwriting
                // whatever size GameSettings held.
                GameSettings.setBoardSize(BoardSize.BOARD_6x7)
                val resMgr = ResourcesManager.instance
                resMgr.loadGameAtlas()
                if (!resMgr.isCheckersLoaded) resMgr.loadCheckerSets()
                HowToScene()
            }

            // NONE builds no scene, so setScreen receives null.
            SceneType.NONE -> null
        }
        game.setScreen(currentScene)
        sceneType = type
        if (AppLog.enabled) Gdx.app.log("app", "loadScene finished")
    }

    private fun prepareMenu() {
        val serviceManager: ServiceManager = ServiceManager.requireInstance()
        val appBridge: AppBridge = serviceManager.serviceApi
        appBridge.setup()
        appBridge.start()

        // This is cleared so that a later main-menu load skips prepareMenu; reset() leaves it
        // unchanged.
        showIntro = false
        BoardLayout.reportScreenInfo()

        serviceManager.remoteSettingsApi.refresh()
    }

    /**
     * Clears the tracked state without disposing currentScene or calling setScreen. The next
     * loadScene then sees NONE and frees nothing.
     */
    fun reset() {
        sceneType = SceneType.NONE
        overlayType = OverlayType.NONE
        currentScene = null
    }

    // Asks for the age first while none is stored
    fun navigateToStart() {
        // With a stored age, prepareMenu runs here, so the MAIN_MENU load that follows skips it.
        if (GameSettings.getAge() == 0) {
            changeScene(SceneType.AGE_CHOICE)
        } else {
            prepareMenu()
            changeScene(SceneType.MAIN_MENU)
        }
    }

    fun getCurrSceneType(): SceneType = sceneType

    fun changeScene(loadSceneType: SceneType) {
        loadScene(loadSceneType, null)
    }

    fun changeSceneWithData(loadSceneType: SceneType, data: Any) {
        loadScene(loadSceneType, data)
    }

    enum class SceneType {
        // first launch screen
        AGE_CHOICE,
        CONSENT,
        MAIN_MENU,
        GAME,
        PRE_GAME,
        RECOMMEND,
        HOW_TO,
        ONLINE_MULTIPLAYER,
        ONLINE_PRE_GAME, // pre game screen for online mode
        ONLINE_GAME, // game scene for online mode
        PROFILE,
        NONE
    }

    enum class OverlayType {
        NONE,
        SETTINGS,
        MULTIPLAYER_MENU,
        PAUSE_GAME,
        UNLOCK,
        SHOP,
        CONTACTS,
        ONLINE_AUTH,
        RATE
    }

    companion object {
        @JvmField
        val instance: SceneManager = SceneManager()
        /**
         * Set by markLoading and read only through isLoading; nothing in this class clears it.
         */
        private val loading: AtomicBoolean = AtomicBoolean()

        /**
         * current(), getInstance() and get() all return the same instance, and the companion's
         * sceneType, gameScene and stage read through it.
         */
        @JvmStatic
        fun current(): SceneManager = instance

        @JvmStatic
        fun getInstance(): SceneManager = instance

        @JvmStatic
        fun get(): SceneManager = instance

        /**
         * True once GameApp has handed over the game, so scenes can be shown.
         */
        @JvmStatic
        fun isInitialized(): Boolean = instance::game.isInitialized

        val sceneType: SceneType
            get() = instance.sceneType

        val gameScene: GameScene?
            get() = instance.gameScene

        val stage: Stage?
            get() = instance.stage

        fun markLoading() {
            loading.set(true)
        }

        val isLoading: Boolean
            get() = loading.get()
    }
}
