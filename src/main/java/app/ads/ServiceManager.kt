/*
 * Routes billing callbacks, remote-config setup, in-app rating results and online multiplayer
 * events from platform services into the game's scenes and settings. One ServiceManager is built
 * by the companion's initialize and reached afterwards through instance or getInstance; reading
 * either before initialize throws, because the property is lateinit. Its PurchaseListener first
 * grants the matching flags in PremiumCheck.ShopFeatureFlagsHolder and then forwards the event to
 * the open shop dialog, or to the pre-game or game scene when no shop is shown. The multiplayer
 * listener is built once by initMultiPlayer and handed to MultiPlayerService.connect; most of its
 * callbacks look up the matching online scene, hand the work to Logger.post, and drop the event
 * when that scene is null.
 */
package app.ads

import board.BoardSize
import com.veldenix.connect4fourinarowfourinaline.service.config.GeneralConfig
import app.constants.AnalyticsEvent
import app.constants.AppBridge
import app.debug.AppLog
import app.game.PlayerMode
import app.game.GameSettings
import app.game.Lang
import app.game.Mark
import app.game.PlayerSide
import app.multiplayer.MultiPlayerError
import app.multiplayer.MultiPlayerNetListener
import app.multiplayer.MultiPlayerService
import app.multiplayer.MultiPlayerSource
import app.platform.Logger
import billing.ConnectionState
import billing.FetchStatus
import billing.ItemType
import billing.PurchaseResult
import app.remote.RemoteSettings
import app.init.InitState
import app.settings.GeneralConfigManager
import app.settings.LinksConfigManager
import app.settings.MultiPlayerNetLimitsManager
import app.settings.RateLimitsConfigManager
import app.unlock.OnlineAuthDialog
import app.unlock.RateDialog
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import com.veldenix.shared.multiplayer.data.db.Room
import com.badlogic.gdx.utils.Timer
import java.util.concurrent.atomic.AtomicBoolean

class ServiceManager private constructor(@JvmField val serviceApi: AppBridge, @JvmField val multiPlayerApi: MultiPlayerService, @JvmField val remoteSettingsApi: RemoteSettings) {

	companion object {
		/**
		 * The getter is exposed to Java as instanceValue, so the explicit getInstance below does
		 * not clash with it.
		 */
		@get:JvmName("instanceValue")
		lateinit var instance: ServiceManager
			private set

		@JvmStatic
		fun getInstance(): ServiceManager {
			return instance
		}

		@JvmStatic
		fun requireInstance(): ServiceManager = instance

		val multiPlayerApi: MultiPlayerService
			get() = instance.multiPlayerApi

		/**
		 * Each call replaces the previous instance, so any listener or manager the old instance
		 * held is no longer reachable through the companion.
		 */
		fun initialize(serviceApi: AppBridge, multiPlayerApi: MultiPlayerService, remoteSettingsApi: RemoteSettings) {
			instance = ServiceManager(serviceApi, multiPlayerApi, remoteSettingsApi)
		}
	}

	val netLimitsManager = MultiPlayerNetLimitsManager()
	val rateLimitsManager = RateLimitsConfigManager()
	val linksConfigManager = LinksConfigManager()
	val generalConfigManager = GeneralConfigManager()
	private var initialized = AtomicBoolean(false)
	/**
	 * Created once per ServiceManager, so billing code that keeps this reference keeps reporting
	 * to the same grant-and-forward logic.
	 */
	val purchaseListener: billing.PurchaseListener = PurchaseListener()

	internal class PurchaseListener : billing.PurchaseListener {
		// Receives the full set of owned items, which can be empty, so the grant loop below may do
		// nothing.
		override fun onPurchasesLoaded(purchasedItems: kotlin.collections.Set<ItemType>) {
			if (AppLog.enabled) {
				Logger.log("app", "ServiceManager onPurchasedItemsFetched $purchasedItems")
			}
			for (purchasedItem in purchasedItems) {
				// Item types outside these five grant nothing, and each grant is repeated
				// harmlessly if the same set is delivered again.
				when (purchasedItem) {
					ItemType.no_ads -> PremiumCheck.ShopFeatureFlagsHolder.grantNoAds()
					ItemType.unlock_all_xo_sets -> PremiumCheck.ShopFeatureFlagsHolder.grantAllXoSets()
					ItemType.unlock_all_boards -> PremiumCheck.ShopFeatureFlagsHolder.grantAllBoards()
					ItemType.unlock_hit_and_undo -> PremiumCheck.ShopFeatureFlagsHolder.grantHitAndUndo()
					ItemType.full_version -> PremiumCheck.ShopFeatureFlagsHolder.grantFullVersion()
					else -> {}
				}
			}
			// An open shop dialog takes priority; when it is present, neither the pre-game scene
			// nor the game scene hears about this load.
			val shopScene = SceneManager.getInstance().shopDialog
			if (shopScene != null) {
				Logger.post { shopScene.onPurchasesLoaded(purchasedItems) }
				return
			} else {
				var removedAdsRequested = false
				val unlockScene = SceneManager.getInstance().preGameScene
				if (unlockScene != null) {
					Logger.post {
						removedAdsRequested = true
						unlockScene.onDialogUnlockResult(true, purchasedItems)
					}
				}
				if (!removedAdsRequested && purchasedItems.contains(ItemType.full_version) || purchasedItems.contains(ItemType.unlock_hit_and_undo)) {
					val gameScene = SceneManager.get().gameScene
					if (gameScene != null) {
						removedAdsRequested = true
						gameScene.removeAdIcons()
					}
				}
			}
		}

		// Grants happen only for a SUCCEED result with a non-null item; any other result still
		// reaches the shop dialog, if one is open.
		override fun onResult(purchaseResult: PurchaseResult, item: ItemType?) {
			if (AppLog.enabled) {
				Logger.log("app", "ServiceManager onPurchasedResult $item - $purchaseResult")
			}
			if (purchaseResult == PurchaseResult.SUCCEED && item != null) {
				when (item) {
					ItemType.no_ads -> PremiumCheck.ShopFeatureFlagsHolder.grantNoAds()
					ItemType.unlock_all_xo_sets -> PremiumCheck.ShopFeatureFlagsHolder.grantAllXoSets()
					ItemType.unlock_all_boards -> PremiumCheck.ShopFeatureFlagsHolder.grantAllBoards()
					ItemType.unlock_hit_and_undo -> PremiumCheck.ShopFeatureFlagsHolder.grantHitAndUndo()
					ItemType.full_version -> PremiumCheck.ShopFeatureFlagsHolder.grantFullVersion()
					else -> {}
				}
			}
			val shopScene = SceneManager.getInstance().shopDialog
			if (shopScene != null) {
				Logger.post { shopScene.onResult(purchaseResult, item) }
				return
			} else {
				// Without a shop dialog, only SUCCEED results lead to scene updates and the
				// thank-you toast; failures are dropped here.
				Logger.post {
					if (purchaseResult == PurchaseResult.SUCCEED) {
						if (item != null) {
							var removedAdsRequested = false
							val unlockScene = SceneManager.get().preGameScene
							if (unlockScene != null) {
								removedAdsRequested = true
								// The pre-game scene gets a one-item set, so it sees the same
								// shape of data as after a full purchase load.
								unlockScene.onDialogUnlockResult(true, setOf(item))
							}
							if (!removedAdsRequested && item == ItemType.full_version || item == ItemType.unlock_hit_and_undo) {
								val gameScene = SceneManager.get().gameScene
								if (gameScene != null) {
									gameScene.removeAdIcons()
								}
							}
						}
						// Right-to-left languages get the text through getFittedText with 30 as
						// its second argument; other languages use the plain string. The toast is
						// shown even when item is null, because it sits outside the item check.
						val thanksText = if (Lang.isCurrentRtl()) Lang.getFittedText("thanks_for_purchase", 30) else Lang.getString("thanks_for_purchase")
						DialogController.showToast(thanksText!!, 5f)
					}
				}
			}
		}

		// Prices are passed on only while the shop dialog is open; otherwise they are discarded.
		override fun onProductsLoaded(itemPrices: kotlin.collections.Map<ItemType, String>) {
			if (AppLog.enabled) {
				Logger.log("app", "ServiceManager onAvailableItemsFetched $itemPrices")
			}
			val shopScene = SceneManager.getInstance().shopDialog
			if (shopScene != null) {
				Logger.post { shopScene.onProductsLoaded(itemPrices) }
			}
		}

		override fun onFetchError(fetchStatus: FetchStatus) {
			if (AppLog.enabled) {
				Logger.log("app", "ServiceManager onAvailableItemsFetchedError $fetchStatus")
			}
			// READY and PENDING are treated as non-errors and never reach the shop; every other
			// status is forwarded.
			when (fetchStatus) {
				FetchStatus.READY, FetchStatus.PENDING -> {}
				else -> {
					val shopScene = SceneManager.get().shopDialog
					if (shopScene != null) {
						Logger.post { shopScene.onFetchError(fetchStatus) }
					}
				}
			}
		}


		override fun onConnectionError(state: ConnectionState) {
			val shopScene = SceneManager.get().shopDialog
			if (shopScene != null) {
				Logger.post { shopScene.onConnectionError(state) }
			}
		}
	}
	/**
	 * Target for onLatestVersion results; it must be set by the caller, because nothing in this
	 * class assigns it.
	 */
	var currentScene: OnlineAuthDialog? = null
	/**
	 * Guards connectRemoteConfigAndFetchData so it runs at most once per ServiceManager.
	 */
	private var connectHandled = false

	/**
	 * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException;
	 * this class never assigns it.
	 */
	lateinit var appSettings: GeneralConfig

	private fun handleRateAppResult(isSuccess: Boolean) {
		if (AppLog.enabled) {
			Logger.log(
				"app",
				"ServiceManager onResultInAppRateDialog " + "postRunnable getCurrSceneType = " + SceneManager.getInstance().getCurrSceneType()
			)
		}
		// A successful rating turns off the rate-me prompt for good, whatever scene is current.
		if (isSuccess) {
			GameSettings.disableRateMeDialog()
		}

		// The outcome depends on the scene current when the posted call runs. For example, a
		// failure in PRE_GAME shows RateDialog, and declining it still moves on to GAME. A success
		// in MAIN_MENU only disables the prompt, and any scene type not listed does nothing.
		when (SceneManager.getInstance().getCurrSceneType()) {
			SceneManager.SceneType.MAIN_MENU -> {
				if (!isSuccess) {
					getInstance().serviceApi.resume()
				}
			}

			SceneManager.SceneType.PRE_GAME -> {
				if (isSuccess) {
					SceneManager.getInstance().changeScene(SceneManager.SceneType.GAME)
				} else {
					val rateDialog = RateDialog()
					// RateDialog's callback receives a Void? argument, which is why the decline
					// handlers take an ignored parameter.
					rateDialog.show(SceneManager.getInstance().stage) {
						onRateAppDeclinedInPreGame(it)
					}
				}
			}

			SceneManager.SceneType.GAME -> {
				if (!isSuccess) {
					val rateDialog = RateDialog()
					rateDialog.show(SceneManager.getInstance().stage) {
						onRateAppDeclinedInGame(it)
					}
				}
			}

			else -> {}
		}
	}

	private fun onRateAppDeclinedInPreGame(ignore: Void?) {
		getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_PRE_GAME)
		// The counter is raised before the scene change, so the game scene already sees the new
		// count.
		GameSettings.countDeclinedRatePreGame++
		SceneManager.getInstance().changeScene(SceneManager.SceneType.GAME)
	}

	private fun onRateAppDeclinedInGame(ignore: Void?) {
		getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME)
		GameSettings.countDeclinedRateInGame++
	}

	fun connectRemoteConfigAndFetchData() {
		if (AppLog.enabled) {
			Logger.log("app", "ServiceManager connectRemoteConfigAndFetchData, isHandled=" + connectHandled)
		}
		// The flag is set before the status check, so a later FAILED status is not retried through
		// this method.
		if (connectHandled) {
			return
		}
		connectHandled = true
		// NOT_INITIALIZED needs initialize before fetch. FAILED only refetches, and any other
		// state, such as one already in progress or done, is left alone.
		when (this.remoteSettingsApi.getStatus()) {
			InitState.NOT_INITIALIZED -> {
				this.remoteSettingsApi.initialize()
				this.remoteSettingsApi.fetch()
			}

			InitState.FAILED -> {
				this.remoteSettingsApi.fetch()
			}

			else -> {}
		}
	}

	fun initMultiPlayer() {
		// The lateinit listener doubles as the done-flag: once it is assigned, later calls neither
		// rebuild it nor connect again.
		if (::multiPlayerNetListener.isInitialized) {
			return
		}
		// The listener must exist before connect, because connect reads the lateinit property,
		// which would otherwise throw.
		registerMultiPlayerListener()
		multiPlayerApi.connect(multiPlayerNetListener)
	}

	lateinit var multiPlayerNetListener: MultiPlayerNetListener

	fun handleGeneralConfigJson(strJson: String) {
		generalConfigManager.parseGeneralConfig(strJson)
	}

	fun onResultInAppRateDialog(isSuccess: Boolean) {
		if (AppLog.enabled) {
			Logger.log("app", "ServiceManager onResultInAppRateDialog isSuccess = $isSuccess")
		}
		// The scene lookup and any dialog work are deferred through Logger.post instead of running
		// in the caller's context.
		Logger.post { handleRateAppResult(isSuccess) }
	}

	private fun registerMultiPlayerListener() {
		multiPlayerNetListener = object : MultiPlayerNetListener {
			// Errors are only logged; no scene is told, so the UI does not react to them.
			override fun onError(
				multiPlayerSource: MultiPlayerSource,
				multiPlayerError: MultiPlayerError
			) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onError from: $multiPlayerSource, $multiPlayerError")
				}
			}

			override fun onRoomStatusChanged(gameBoard: BoardSize, room: Room) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onRoomStatusChanged")
				}
				val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
				if (onlineMultiplayerScene != null) {
					Logger.post { onlineMultiplayerScene.onRoomChanged(gameBoard, room) }
				}
			}

			override fun onRoomRemoved(gameBoard: BoardSize, room: Room) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onRoomRemoved")
				}
				val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
				if (onlineMultiplayerScene != null) {
					Logger.post { onlineMultiplayerScene.onRoomRemoved(gameBoard, room) }
				}
			}

			// New rooms reach the scene through onRoomFetched, the same entry point a fetched room
			// uses.
			override fun onNewRoomAdded(gameBoard: BoardSize, room: Room) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onNewRoomAdded")
				}
				val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
				if (onlineMultiplayerScene != null) {
					Logger.post { onlineMultiplayerScene.onRoomFetched(gameBoard, room) }
				}
			}


			override fun onUserRequestJoinToMyRoom(opponentUsername: String) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onUserRequestJoinToMyRoom")
				}
				// The game scene is paused only when GAME is the current scene; the confirm dialog
				// is shown whatever scene is active.
				Logger.post {
					val sceneManager = SceneManager.getInstance()
					if (sceneManager.getCurrSceneType() == SceneManager.SceneType.GAME) {
						val gameScene = sceneManager.gameScene
						if (gameScene != null) {
							gameScene.pause()
						}
					}
					DialogController.showJoinConfirm(opponentUsername)
				}
			}


			override fun onMyJoinRequestDeclined(usernameCreator: String) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onMyJoinRequestDeclined")
				}
				val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
				if (onlineMultiplayerScene != null) {
					Logger.post {
						onlineMultiplayerScene.hideJoinDialog()
						// In right-to-left languages the combined message goes through splitLines
						// with 40 and false as arguments; otherwise the one-line text is used.
						val text = if (Lang.isCurrentRtl()) Lang.splitLines(Lang.combine(usernameCreator, " ", Lang.getString("declined_your_join")), 40, false)
						else Lang.combine(usernameCreator, " ", Lang.getString("declined_your_join"))

						DialogController.showToast(text, 3f)
					}
				}
			}


			override fun onMyTurnSent(isSent: Boolean) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onMyTurnSent = $isSent")
				}
				val onlineGameScene = SceneManager.getInstance().onlineGameScene
				if (onlineGameScene != null) {
					// The send result is reported to the scene as a connection state change.
					Logger.post { onlineGameScene.onConnectionChanged(isSent) }
				}
			}


			override fun onUserLeftRoom() {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onUserLeftRoom")
				}
				val onlineGameScene = SceneManager.getInstance().onlineGameScene
				if (onlineGameScene != null) {
					Logger.post { onlineGameScene.onUserLeftRoom() }
				}
			}


			override fun onOpponentTurnReceived(move: Move) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onOpponentTurnReceived")
				}
				val onlineGameScene = SceneManager.getInstance().onlineGameScene
				if (onlineGameScene != null) {
					Logger.post { onlineGameScene.applyRemoteMove(move) }
				}
			}


			override fun onMyJoinToUserRoom(isSucceed: Boolean, opponentUsername: String) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener isSucceed=$isSucceed, onMyJoinToUserRoom = $opponentUsername")
				}
				// Only the current scene type decides the branch; isSucceed is used only in the
				// log. Outside ONLINE_GAME, pending Timer tasks are cleared and room watching is
				// switched to ONLY_STORE before the mode, opponent name and scene change are set.
				Logger.post {
					if (SceneManager.getInstance().getCurrSceneType() != SceneManager.SceneType.ONLINE_GAME) {
						Timer.instance().clear()
						multiPlayerApi.observeRooms(ObserveRoomsStatus.ONLY_STORE)
						multiPlayerApi.refreshRooms()
						GameSettings.setPlayerModeValue(PlayerMode.ONLINE)
						GameSettings.setOpponentName(opponentUsername)
						SceneManager.getInstance().changeScene(SceneManager.SceneType.ONLINE_GAME)
					} else {
						val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
						if (onlineMultiplayerScene != null) {
							onlineMultiplayerScene.showJoinFailedError()
						}
					}
				}
			}


			// The room key is stored whether or not the room was created.
			override fun onMyRoomCreated(isCreated: Boolean, serverKey: String) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onMyRoomCreated = $isCreated")
				}
				// Only a successful creation is counted in analytics, but the scene is told the
				// result either way.
				if (isCreated) {
					serviceApi.logEvent(AnalyticsEvent.ONLINE_CREATED_ROOM)
				}
				GameSettings.setMyRoomKey(serverKey)
				val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
				if (onlineMultiplayerScene != null) {
					Logger.post { onlineMultiplayerScene.onCreateRoomResult(isCreated) }
				}
			}


			override fun onMyJoinRequestWaitingConfirmation(usernameCreator: String) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onMyJoinRequestWaitingConfirmation")
				}
				val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
				if (onlineMultiplayerScene != null) {
					Logger.post { onlineMultiplayerScene.showWaitingDialog(usernameCreator) }
				}
			}

			override fun onUserJoinedMyRoom(opponentUsername: String, mySeed: Seed) {
				if (AppLog.enabled) {
					Logger.log(
						"app",
						"MultiPlayerNetListener onUserJoinedMyRoom = $opponentUsername, mySeed=$mySeed"
					)
				}
				// A join that arrives while ONLINE_GAME is already current is ignored entirely,
				// with no analytics event and no scene change.
				if (SceneManager.getInstance().getCurrSceneType() != SceneManager.SceneType.ONLINE_GAME) {
					serviceApi.logEvent(AnalyticsEvent.ONLINE_STARTED_GAME)
					GameSettings.setPlayerModeValue(PlayerMode.ONLINE)
					// Analytics and room observation run right away, while the settings and scene
					// change below wait for Logger.post.
					multiPlayerApi.observeRooms(ObserveRoomsStatus.ONLY_STORE)
					multiPlayerApi.refreshRooms()
					Logger.post {
						Timer.instance().clear()
						// Mark.XO is passed as the first step. A CROSS seed maps to the CROSS
						// side, and any other seed maps to NOUGHT.
						GameSettings.setFirstStep(Mark.XO)
						GameSettings.setSide(if (mySeed == Seed.CROSS) PlayerSide.CROSS else PlayerSide.NOUGHT)
						// getRoomBoard must be non-null by now; if it is null, the !! throws a
						// NullPointerException inside the posted block.
						val unlockedBoard = GameSettings.getRoomBoard()!!
						GameSettings.setBoardSize(unlockedBoard)
						GameSettings.setOpponentName(opponentUsername)
						SceneManager.getInstance().changeScene(SceneManager.SceneType.ONLINE_GAME)
					}
				}
			}


			override fun onLatestVersion(buildNumber: Int) {
				// Reads the outer class's currentScene field, not a scene from SceneManager, and
				// does not log.
				val currentScene = this@ServiceManager.currentScene
				if (currentScene != null) {
					Logger.post { currentScene.onLatestVersionResult(buildNumber) }
				}
			}


			override fun onRoundsCreated(isCreated: Boolean) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onRoundsCreated = $isCreated")
				}
				val onlineGameScene = SceneManager.getInstance().onlineGameScene
				if (onlineGameScene != null) {
					// Round creation is reported to the online game scene as a reconnect result.
					Logger.post { onlineGameScene.onReconnectResult(isCreated) }
				}
			}


			// Rooms arrive grouped by board size and then by a string key per room, and are passed
			// on unchanged.
			override fun onRoomsResult(rooms: Map<BoardSize, Map<String, Room>>) {
				if (AppLog.enabled) {
					Logger.log("app", "MultiPlayerNetListener onRoomsResult")
				}
				val onlineMultiplayerScene = SceneManager.getInstance().onlineMultiplayerScene
				if (onlineMultiplayerScene != null) {
					Logger.post { onlineMultiplayerScene.onRoomsDataResult(rooms) }
				}
			}
		}
	}

	/**
	 * This and the next two handlers only delegate raw JSON strings to their config managers, in
	 * the same way as handleGeneralConfigJson.
	 */
	fun handleLinksJson(strJson: String) {
		linksConfigManager.parseLinksConfig(strJson)
	}

	fun handleNetLimitsJson(strJson: String) {
		netLimitsManager.parseConfig(strJson)
	}

	fun handleRateLimitsJson(strJson: String) {
		rateLimitsManager.parseStats(strJson)
	}
}
