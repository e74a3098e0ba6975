package app.bridge

import app.ads.ServiceManager
import board.BoardSize
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import multiplayer.MultiPlayerNetListener
import multiplayer.MultiPlayerService
import online.MultiPlayerNetService

/**
 * Every call is forwarded to a MultiPlayerNetService that connect creates. Apart from connect,
 * setRoomLifespanMinutes, stopIfActive and isInitialized, each method needs connect to have run
 * first, because reading the lateinit service before then throws.
 */
class MultiPlayerNetFacade : MultiPlayerService {
  private lateinit var service: MultiPlayerNetService

  override fun release() {
    service.release()
  }

  override fun connect(multiPlayerNetListener: MultiPlayerNetListener) {
    // After the first connect, later calls keep the first service and its listener, and any new
    // listener passed in is ignored.
    if (isInitialized()) return
    service = MultiPlayerNetService()
    // When a room lifespan is configured, it is converted with toInt and applied before
    // connecting, so the service starts with that value.
    ServiceManager.getInstance().purchaseHandler.getConfig().createdRoomLifespanMinutes?.let {
      service.setRoomLifespanMinutes(it.toInt())
    }
    service.connect(multiPlayerNetListener)
  }

  override fun reset() {
    service.reset()
  }

  override fun createRoom(gameBoard: BoardSize, rows: Int, columns: Int, creatorSeed: Seed) {
    service.createRoom(gameBoard, rows, columns, creatorSeed)
  }

  override fun setHostMode(isHost: Boolean) {
    service.setHostMode(isHost)
  }

  override fun setReady(isReady: Boolean) {
    service.setReady(isReady)
  }

  override fun clearRoom() {
    service.clearRoom()
  }

  override fun observeRooms(observeRoomsStatus: ObserveRoomsStatus) {
    service.observeRooms(observeRoomsStatus)
  }

  override fun leaveRoom() {
    service.leaveRoom()
  }

  override fun sendMove(myTurn: Move) {
    service.sendMove(myTurn)
  }

  override fun requestRematch() {
    service.requestRematch()
  }

  override fun resumeGame() {
    service.resumeGame()
  }

  override fun loadRooms(gameBoards: List<BoardSize>, observeRoomsStatus: ObserveRoomsStatus) {
    service.loadRooms(gameBoards, observeRoomsStatus)
  }

  override fun setRoomLifespanMinutes(minutes: Int) {
    // Before connect this does nothing, and the value is not kept for later.
    if (isInitialized()) {
      service.setRoomLifespanMinutes(minutes)
    }
  }

  override fun joinRoom(gameBoard: BoardSize, serverKey: String) {
    service.joinRoom(gameBoard, serverKey)
  }

  override fun setPublicRoom(isPublic: Boolean) {
    service.setPublicRoom(isPublic)
  }

  override fun resetMatch() {
    service.resetMatch()
  }

  override fun sendBoard(gameBoard: BoardSize) {
    service.sendBoard(gameBoard)
  }

  override fun startMatch(gameBoard: BoardSize) {
    service.startMatch(gameBoard)
  }

  fun stopIfActive() {
    // Callers can stop without knowing whether connect ever ran.
    if (isInitialized()) service.stop()
  }

  fun isInitialized(): Boolean = ::service.isInitialized
}
