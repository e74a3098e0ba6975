package app.multiplayer

import board.BoardSize
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import com.veldenix.shared.multiplayer.data.db.Room

/**
 * What the multiplayer service reports. Calls may arrive on any thread.
 */
interface MultiPlayerNetListener {
    /**
     * multiPlayerSource tells which part failed: rooms, joining or the match.
     */
    fun onError(multiPlayerSource: MultiPlayerSource, multiPlayerError: MultiPlayerError)

    /** A listed room changed its status; a room that is no longer WAITING cannot be joined. */
    fun onRoomStatusChanged(gameBoard: BoardSize, room: Room)

    fun onRoomRemoved(gameBoard: BoardSize, room: Room)

    /**
     * Rooms come per board, for the boards given to observeRooms.
     */
    fun onNewRoomAdded(gameBoard: BoardSize, room: Room)

    /** Someone asks to join the room this player created; answered with acceptJoin or declineJoin. */
    fun onUserRequestJoinToMyRoom(opponentUsername: String)

    /**
     * The creator of the room refused this player's join request.
     */
    fun onMyJoinRequestDeclined(usernameCreator: String)

    /**
     * false: the move did not reach the server.
     */
    fun onMyTurnSent(isSent: Boolean)

    fun onUserLeftRoom()

    /**
     * move.round tells which round the move belongs to.
     */
    fun onOpponentTurnReceived(move: Move)

    /** The creator accepted this player's join request: the match starts. */
    fun onMyJoinToUserRoom(isSucceed: Boolean, opponentUsername: String)

    /** serverKey is the created room's key on the server. */
    fun onMyRoomCreated(isCreated: Boolean, serverKey: String)

    /**
     * This player's join request stays pending until usernameCreator accepts or declines it.
     */
    fun onMyJoinRequestWaitingConfirmation(usernameCreator: String)

    /** This player accepted a join request to the room they created; mySeed is their side. */
    fun onUserJoinedMyRoom(opponentUsername: String, mySeed: Seed)

    /** The build number of the latest app version, answered to connect(). */
    fun onLatestVersion(buildNumber: Int)

    fun onRoundsCreated(isCreated: Boolean)

    /** All rooms of the observed boards, by board and server key. */
    fun onRoomsResult(rooms: Map<BoardSize, Map<String, Room>>)
}
