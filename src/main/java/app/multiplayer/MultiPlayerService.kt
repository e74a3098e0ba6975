package app.multiplayer

import board.BoardSize
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move

/**
 * The game's multiplayer server: rooms per board, join requests and answers, the match between the
 * creator (host) and the joiner (guest). Results come back through the MultiPlayerNetListener given
 * to connect.
 */
interface MultiPlayerService {
    /**
     * Every later result goes to this listener, so call this first.
     */
    fun connect(multiPlayerNetListener: MultiPlayerNetListener)

    /** Asks the server for the latest app version; answered with onLatestVersion. */
    fun connect()

    /** Drops this player's pending join request and finished match and shows the rooms again. */
    fun reset()

    /** Observes the given boards' rooms; SHOW reports them at once and every change after. */
    fun observeRooms(gameBoards: List<BoardSize>, observeRoomsStatus: ObserveRoomsStatus)

    /** Switches between reporting (SHOW) and only keeping (ONLY_STORE) the observed rooms. */
    fun observeRooms(observeRoomsStatus: ObserveRoomsStatus)

    /** Reads the observed rooms again; while SHOW they are reported with onRoomsResult. */
    fun refreshRooms()

    fun stopObserving()

    /**
     * turnTimeout is in seconds, as in Room; the answer comes with onMyRoomCreated.
     */
    fun createRoom(gameBoard: BoardSize, rounds: Int, turnTimeout: Int, creatorSeed: Seed)

    /** Rooms this player creates from now on are removed after this many minutes without a match. */
    fun setCreatedRoomLifespanMinutes(minutes: Int)

    /** true keeps this player's waiting room listed while the app is in the background. */
    fun keepRoomAlive(keepAlive: Boolean)

    /** Leaves the rooms lobby; true also removes the room this player created. */
    fun closeRoom(removeRoom: Boolean)

    /**
     * serverKey is the key of a listed room; a room that is no longer WAITING cannot be joined.
     */
    fun joinRoom(gameBoard: BoardSize, serverKey: String)

    /**
     * acceptJoin and declineJoin answer the request reported by onUserRequestJoinToMyRoom.
     */
    fun acceptJoin()

    fun declineJoin()

    fun cancelJoin()

    /**
     * The host is the room's creator, the guest the player who joined it.
     */
    fun startAsHost(gameBoard: BoardSize)

    fun startAsGuest(gameBoard: BoardSize)

    fun sendRoundStarted()

    fun sendMove(myTurn: Move)

    /**
     * isCreator tells the server which side of the room this player is on.
     */
    fun sendGameEnd(isCreator: Boolean)

    fun reportGameLeft(isCreator: Boolean)

    fun reportOpponentLeft(isCreator: Boolean)
}
