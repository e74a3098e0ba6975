/*
 * Implements MultiPlayerService on top of a MultiPlayerNetService that is created lazily, so the
 * rest of the app uses the interface while this class owns the single service instance.
 * connect(listener) builds the service once, applies the configured room lifespan and then
 * connects. The remaining calls only delegate, and stopIfActive and isInitialized let callers act
 * without creating the service.
 */
package app.bridge

import app.ads.ServiceManager
import board.BoardSize
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import app.multiplayer.MultiPlayerNetListener
import app.multiplayer.MultiPlayerService
import online.MultiPlayerNetService

/**
 * Every call is forwarded to a MultiPlayerNetService that connect creates. Apart from connect,
 * setCreatedRoomLifespanMinutes, stopIfActive and isInitialized, each method needs connect to have run
 * first, because reading the lateinit service before then throws.
 */
class MultiPlayerNetFacade : MultiPlayerService {
  private lateinit var service: MultiPlayerNetService

  override fun stopObserving() {
    service.stopObserving()
  }

  override fun connect(multiPlayerNetListener: MultiPlayerNetListener) {
    // Once the service exists, a later connect with a different listener is ignored, so the first
    // listener stays attached.
    if (isInitialized()) return
    service = MultiPlayerNetService()
    // The lifespan from the limits config is applied before service.connect, so it is already set
    // when connecting. When the config holds no lifespan, nothing is set here.
    ServiceManager.getInstance().netLimitsManager.config.createdRoomLifespanMinutes?.let {
      service.setRoomLifespanMinutes(it.toInt())
    }
    service.connect(multiPlayerNetListener)
  }

  override fun reset() {
    service.reset()
  }

  override fun createRoom(gameBoard: BoardSize, rounds: Int, turnTimeout: Int, creatorSeed: Seed) {
    service.createRoom(gameBoard, rounds, turnTimeout, creatorSeed)
  }

  override fun reportGameLeft(isHost: Boolean) {
    service.reportGameLeft(isHost)
  }

  override fun sendGameEnd(isHost: Boolean) {
    service.sendGameEnd(isHost)
  }

  override fun cancelJoin() {
    service.cancelJoin()
  }

  override fun observeRooms(observeRoomsStatus: ObserveRoomsStatus) {
    service.observeRooms(observeRoomsStatus)
  }

  override fun declineJoin() {
    service.declineJoin()
  }

  override fun sendMove(myTurn: Move) {
    service.sendMove(myTurn)
  }

  override fun sendRoundStarted() {
    service.sendRoundStarted()
  }

  override fun acceptJoin() {
    service.acceptJoin()
  }

  override fun observeRooms(gameBoards: List<BoardSize>, observeRoomsStatus: ObserveRoomsStatus) {
    service.observeRooms(gameBoards, observeRoomsStatus)
  }

  /**
   * Before connect this does nothing, and connect later reads the lifespan from the config rather
   * than from this value.
   */
  override fun setCreatedRoomLifespanMinutes(minutes: Int) {
    if (isInitialized()) {
      service.setRoomLifespanMinutes(minutes)
    }
  }

  override fun joinRoom(gameBoard: BoardSize, serverKey: String) {
    service.joinRoom(gameBoard, serverKey)
  }

  override fun keepRoomAlive(keepAlive: Boolean) {
    service.keepRoomAlive(keepAlive)
  }

  override fun refreshRooms() {
    service.refreshRooms()
  }

  override fun startAsGuest(gameBoard: BoardSize) {
    service.startAsGuest(gameBoard)
  }

  override fun startAsHost(gameBoard: BoardSize) {
    service.startAsHost(gameBoard)
  }

  /**
   * This overload uses the existing service and never builds one; only connect(listener) creates
   * it.
   */
  override fun connect() {
    service.connect()
  }

  override fun closeRoom(removeRoom: Boolean) {
    service.closeRoom(removeRoom)
  }

  override fun reportOpponentLeft(isHost: Boolean) {
    service.reportOpponentLeft(isHost)
  }

  fun stopIfActive() {
    // Calling this before connect does nothing. The service field is kept after stop, so a later
    // connect(listener) returns early without building a new service.
    if (isInitialized()) service.stop()
  }

  fun isInitialized(): Boolean = ::service.isInitialized
}
