// Stand-in for the client library of the game's multiplayer server, which no registry serves. It
// talks to the in-process MultiPlayerServer; a client goes online with connect(listener) and
// offline with stop(), and any later request brings it back online. Listener calls are made after
// the request returns, on the libGDX render thread when the game runs (on a background thread
// otherwise), the way a network client answers later on a thread of its own.
package online

import app.multiplayer.MultiPlayerNetListener
import board.BoardSize
import com.badlogic.gdx.Gdx
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import gameservices.GameSession
import java.util.concurrent.Executors

/**
 * displayName gives the name other players see for this client: by default the signed-in Play
 * Games player's name; a second client made for the other side passes its own.
 */
class MultiPlayerNetService(private val displayNameSource: () -> String) {

    constructor() : this({ GameSession.getInstance().getPlayerName() })

    constructor(displayName: String) : this({ displayName })

    @Volatile
    private var listener: MultiPlayerNetListener? = null

    @Volatile
    private var online = false

    // Session state, guarded by the server's lock.
    internal var observedBoards: List<BoardSize> = emptyList()
    internal var observeStatus: ObserveRoomsStatus? = null
    internal var ownRoom: MultiPlayerServer.ServerRoom? = null
    internal var pendingJoin: MultiPlayerServer.ServerRoom? = null
    internal var match: MultiPlayerServer.Match? = null
    internal var keepAlive = false
    internal var roomLifespanMinutes = 0

    /** Told the round number when the other side of this client's match starts a round (see Opponent). */
    @Volatile
    internal var onOpponentRoundStarted: ((Int) -> Unit)? = null

    private val callbackThread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "multiplayer-client").apply { isDaemon = true }
    }

    internal fun displayName(): String = displayNameSource()

    internal fun deliver(call: (MultiPlayerNetListener) -> Unit) {
        val target = listener ?: return
        val task = Runnable { call(target) }
        val app = Gdx.app
        if (app != null) app.postRunnable(task) else callbackThread.execute(task)
    }

    private fun goOnline() {
        if (!online) {
            online = true
            MultiPlayerServer.attach(this)
        }
    }

    fun connect(multiPlayerNetListener: MultiPlayerNetListener) {
        listener = multiPlayerNetListener
        goOnline()
    }

    /** Asks for the latest app version; answered with onLatestVersion. */
    fun connect() {
        goOnline()
        val latest = MultiPlayerServer.latestVersion
        deliver { it.onLatestVersion(latest) }
    }

    fun stop() {
        if (online) {
            online = false
            MultiPlayerServer.detach(this)
        }
    }

    fun setRoomLifespanMinutes(minutes: Int) {
        roomLifespanMinutes = minutes
    }

    fun reset() {
        goOnline()
        MultiPlayerServer.reset(this)
    }

    fun observeRooms(gameBoards: List<BoardSize>, observeRoomsStatus: ObserveRoomsStatus) {
        goOnline()
        MultiPlayerServer.observe(this, gameBoards, observeRoomsStatus)
    }

    fun observeRooms(observeRoomsStatus: ObserveRoomsStatus) {
        goOnline()
        MultiPlayerServer.observe(this, null, observeRoomsStatus)
    }

    fun refreshRooms() {
        goOnline()
        MultiPlayerServer.refresh(this)
    }

    fun stopObserving() {
        MultiPlayerServer.stopObserving(this)
    }

    fun createRoom(gameBoard: BoardSize, rounds: Int, turnTimeout: Int, creatorSeed: Seed) {
        goOnline()
        MultiPlayerServer.createRoom(this, gameBoard, rounds, turnTimeout, creatorSeed)
    }

    fun keepRoomAlive(keepAlive: Boolean) {
        this.keepAlive = keepAlive
    }

    fun closeRoom(removeRoom: Boolean) {
        MultiPlayerServer.closeRoom(this, removeRoom)
    }

    fun joinRoom(gameBoard: BoardSize, serverKey: String) {
        goOnline()
        MultiPlayerServer.joinRoom(this, gameBoard, serverKey)
    }

    fun acceptJoin() {
        goOnline()
        MultiPlayerServer.acceptJoin(this)
    }

    fun declineJoin() {
        goOnline()
        MultiPlayerServer.declineJoin(this)
    }

    fun cancelJoin() {
        MultiPlayerServer.cancelJoin(this)
    }

    fun startAsHost(gameBoard: BoardSize) {
        goOnline()
        MultiPlayerServer.startAsHost(this, gameBoard)
    }

    fun startAsGuest(gameBoard: BoardSize) {
        goOnline()
        MultiPlayerServer.startAsGuest(this, gameBoard)
    }

    fun sendRoundStarted() {
        MultiPlayerServer.sendRoundStarted(this)
    }

    fun sendMove(myTurn: Move) {
        goOnline()
        MultiPlayerServer.sendMove(this, myTurn)
    }

    fun sendGameEnd(isCreator: Boolean) {
        MultiPlayerServer.sendGameEnd(this)
    }

    fun reportGameLeft(isCreator: Boolean) {
        MultiPlayerServer.reportGameLeft(this)
    }

    fun reportOpponentLeft(isCreator: Boolean) {
        MultiPlayerServer.reportOpponentLeft(this)
    }
}
