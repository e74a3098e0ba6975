// Stand-in for the game's multiplayer server, which no registry serves. It runs in the app's
// process: it keeps the rooms of each board, passes join requests and their answers between the
// creator and the joiner, starts the match, relays moves, leaves and the end of the game between
// the two clients, and answers the latest app version. Every MultiPlayerNetService made in the
// process is a client of this one server, so a second client object can play the other side.
package online

import app.multiplayer.MultiPlayerError
import app.multiplayer.MultiPlayerSource
import board.BoardSize
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.Status
import com.veldenix.shared.multiplayer.data.db.Move
import com.veldenix.shared.multiplayer.data.db.Room
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object MultiPlayerServer {

    /**
     * The build number of the latest published app version, answered to MultiPlayerNetService.connect().
     * Published with the system property server.latest_version when the server starts (see README);
     * 0 when none is given, so every build counts as current.
     */
    @Volatile
    @JvmStatic
    var latestVersion: Int = Integer.getInteger("server.latest_version", 0)

    internal class ServerRoom(
        val board: BoardSize,
        val room: Room,
        val creator: MultiPlayerNetService
    ) {
        var joiner: MultiPlayerNetService? = null
        var expiry: ScheduledFuture<*>? = null
    }

    internal class Match(val serverRoom: ServerRoom, val host: MultiPlayerNetService, val guest: MultiPlayerNetService) {
        var roundsStarted = 0
        var ended = false

        fun opponentOf(client: MultiPlayerNetService) = if (client === host) guest else host
    }

    private val lock = Any()
    private val rooms = LinkedHashMap<BoardSize, LinkedHashMap<String, ServerRoom>>()
    private val clients = LinkedHashSet<MultiPlayerNetService>()
    private var nextRoomNumber = 1

    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "multiplayer-server").apply { isDaemon = true }
    }

    private fun boardRooms(board: BoardSize) = rooms.getOrPut(board) { LinkedHashMap() }

    /** The waiting rooms of the given boards, every board present even when it has none. */
    private fun snapshot(boards: List<BoardSize>): Map<BoardSize, Map<String, Room>> {
        val result = LinkedHashMap<BoardSize, Map<String, Room>>()
        for (board in boards) {
            val waiting = LinkedHashMap<String, Room>()
            rooms[board]?.values?.filter { it.room.status == Status.WAITING }?.forEach { waiting[it.room.serverKey] = it.room.copy() }
            result[board] = waiting
        }
        return result
    }

    /** Sends the client the waiting rooms of the boards it observes. */
    private fun deliverRooms(client: MultiPlayerNetService) {
        val result = snapshot(client.observedBoards)
        client.deliver { it.onRoomsResult(result) }
    }

    private fun observersOf(board: BoardSize) =
        clients.filter { it.observeStatus == ObserveRoomsStatus.SHOW && board in it.observedBoards }

    private fun removeRoom(serverRoom: ServerRoom) {
        val removed = rooms[serverRoom.board]?.remove(serverRoom.room.serverKey) ?: return
        removed.expiry?.cancel(false)
        if (removed.creator.ownRoom === removed) removed.creator.ownRoom = null
        removed.room.status = Status.FINISHED
        // A joiner still waiting for an answer learns that the room is gone.
        removed.joiner?.let { joiner ->
            removed.joiner = null
            if (joiner.pendingJoin === removed) joiner.pendingJoin = null
            joiner.deliver { it.onMyJoinRequestDeclined(removed.room.playerCreatorDisplayName) }
        }
        val copy = removed.room.copy()
        observersOf(removed.board).forEach { observer -> observer.deliver { it.onRoomRemoved(removed.board, copy) } }
    }

    internal fun attach(client: MultiPlayerNetService) = synchronized(lock) {
        clients.add(client)
    }

    /**
     * The client goes offline: its join request is withdrawn, its waiting room removed unless it
     * asked to keep it alive, and a running match ends with the opponent told that it left.
     */
    internal fun detach(client: MultiPlayerNetService) = synchronized(lock) {
        clients.remove(client)
        withdrawJoin(client)
        val own = client.ownRoom
        if (own != null && !client.keepAlive) removeRoom(own)
        leaveMatch(client)
    }

    internal fun observe(client: MultiPlayerNetService, boards: List<BoardSize>?, status: ObserveRoomsStatus) = synchronized(lock) {
        val wasShowing = client.observeStatus == ObserveRoomsStatus.SHOW
        if (boards != null) client.observedBoards = boards.filter { it != BoardSize.BOARD_ALL }
        client.observeStatus = status
        // A new subscription reports its rooms at once; a mode switch only when it starts showing.
        if (status == ObserveRoomsStatus.SHOW && client.observedBoards.isNotEmpty() && (boards != null || !wasShowing)) {
            deliverRooms(client)
        }
    }

    internal fun refresh(client: MultiPlayerNetService) = synchronized(lock) {
        if (client.observeStatus == ObserveRoomsStatus.SHOW) {
            deliverRooms(client)
        }
    }

    internal fun stopObserving(client: MultiPlayerNetService) = synchronized(lock) {
        client.observeStatus = null
        client.observedBoards = emptyList()
    }

    /** Clears the client's session: join request and match are dropped, the rooms shown again. */
    internal fun reset(client: MultiPlayerNetService) {
        synchronized(lock) {
            withdrawJoin(client)
            leaveMatch(client)
        }
        observe(client, null, ObserveRoomsStatus.SHOW)
    }

    internal fun createRoom(client: MultiPlayerNetService, board: BoardSize, rounds: Int, turnTimeout: Int, creatorSeed: Seed) = synchronized(lock) {
        if (board == BoardSize.BOARD_ALL) {
            client.deliver { it.onMyRoomCreated(false, "") }
            return@synchronized
        }
        // One waiting room per player: a new one replaces the old.
        client.ownRoom?.let { removeRoom(it) }
        val key = "room-" + nextRoomNumber++
        val room = Room(key, client.displayName(), creatorSeed, rounds, turnTimeout, Status.WAITING)
        val serverRoom = ServerRoom(board, room, client)
        boardRooms(board)[key] = serverRoom
        client.ownRoom = serverRoom
        val lifespan = client.roomLifespanMinutes
        if (lifespan > 0) {
            serverRoom.expiry = scheduler.schedule({ expire(serverRoom) }, lifespan.toLong(), TimeUnit.MINUTES)
        }
        client.deliver { it.onMyRoomCreated(true, key) }
        val copy = room.copy()
        observersOf(board).forEach { observer -> observer.deliver { it.onNewRoomAdded(board, copy) } }
    }

    private fun expire(serverRoom: ServerRoom) = synchronized(lock) {
        if (serverRoom.room.status == Status.WAITING) removeRoom(serverRoom)
    }

    internal fun closeRoom(client: MultiPlayerNetService, removeRoom: Boolean) = synchronized(lock) {
        val own = client.ownRoom
        if (removeRoom && own != null) removeRoom(own)
        // Leaving the lobby: the rooms are kept but no longer reported.
        if (client.observeStatus == ObserveRoomsStatus.SHOW) client.observeStatus = ObserveRoomsStatus.ONLY_STORE
    }

    internal fun joinRoom(client: MultiPlayerNetService, board: BoardSize, serverKey: String) = synchronized(lock) {
        val serverRoom = rooms[board]?.get(serverKey)
        when {
            serverRoom == null -> client.deliver { it.onError(MultiPlayerSource.JOIN, MultiPlayerError.ROOM_NOT_FOUND) }
            serverRoom.room.status != Status.WAITING || serverRoom.creator === client ||
                (serverRoom.joiner != null && serverRoom.joiner !== client) ->
                client.deliver { it.onError(MultiPlayerSource.JOIN, MultiPlayerError.ROOM_NOT_AVAILABLE) }
            else -> {
                if (client.pendingJoin !== serverRoom) withdrawJoin(client)
                serverRoom.joiner = client
                client.pendingJoin = serverRoom
                val creatorName = serverRoom.room.playerCreatorDisplayName
                val joinerName = client.displayName()
                client.deliver { it.onMyJoinRequestWaitingConfirmation(creatorName) }
                serverRoom.creator.deliver { it.onUserRequestJoinToMyRoom(joinerName) }
            }
        }
    }

    private fun withdrawJoin(client: MultiPlayerNetService) {
        val pending = client.pendingJoin ?: return
        client.pendingJoin = null
        if (pending.joiner === client) pending.joiner = null
    }

    /** A waiting room of another client, as board and server key, for a second client asked to join one. */
    internal fun waitingRoomFor(client: MultiPlayerNetService): Pair<BoardSize, String>? = synchronized(lock) {
        rooms.values.flatMap { it.values }.lastOrNull { it.room.status == Status.WAITING && it.creator !== client }
            ?.let { it.board to it.room.serverKey }
    }

    internal fun cancelJoin(client: MultiPlayerNetService) = synchronized(lock) {
        withdrawJoin(client)
    }

    internal fun acceptJoin(client: MultiPlayerNetService) = synchronized(lock) {
        val own = client.ownRoom
        val joiner = own?.joiner
        if (own == null || joiner == null || own.room.status != Status.WAITING) {
            client.deliver { it.onError(MultiPlayerSource.JOIN, MultiPlayerError.NO_JOIN_REQUEST) }
            return@synchronized
        }
        own.expiry?.cancel(false)
        own.room.status = Status.PLAYING
        own.joiner = null
        joiner.pendingJoin = null
        client.ownRoom = null
        val match = Match(own, client, joiner)
        client.match = match
        joiner.match = match
        val creatorSeed = own.room.playerCreatorSeed
        val creatorName = own.room.playerCreatorDisplayName
        val joinerName = joiner.displayName()
        client.deliver { it.onUserJoinedMyRoom(joinerName, creatorSeed) }
        joiner.deliver { it.onMyJoinToUserRoom(true, creatorName) }
        val copy = own.room.copy()
        observersOf(own.board).forEach { observer -> observer.deliver { it.onRoomStatusChanged(own.board, copy) } }
    }

    internal fun declineJoin(client: MultiPlayerNetService) = synchronized(lock) {
        val own = client.ownRoom
        val joiner = own?.joiner
        if (own == null || joiner == null) {
            client.deliver { it.onError(MultiPlayerSource.JOIN, MultiPlayerError.NO_JOIN_REQUEST) }
            return@synchronized
        }
        own.joiner = null
        joiner.pendingJoin = null
        val creatorName = own.room.playerCreatorDisplayName
        joiner.deliver { it.onMyJoinRequestDeclined(creatorName) }
    }

    /** The host asks for the match's rounds; answered with onRoundsCreated. */
    internal fun startAsHost(client: MultiPlayerNetService, board: BoardSize) = synchronized(lock) {
        val match = client.match
        val created = match != null && match.host === client && !match.ended && match.serverRoom.board == board
        client.deliver { it.onRoundsCreated(created) }
    }

    internal fun startAsGuest(client: MultiPlayerNetService, board: BoardSize) = synchronized(lock) {
        val match = client.match
        if (match == null || match.guest !== client || match.ended || match.serverRoom.board != board) {
            client.deliver { it.onError(MultiPlayerSource.GAME, MultiPlayerError.NO_GAME) }
        }
    }

    internal fun sendRoundStarted(client: MultiPlayerNetService) = synchronized(lock) {
        val match = client.match
        if (match == null || match.ended) {
            client.deliver { it.onError(MultiPlayerSource.GAME, MultiPlayerError.NO_GAME) }
        } else {
            match.roundsStarted++
            match.opponentOf(client).onOpponentRoundStarted?.invoke(match.roundsStarted)
        }
    }

    internal fun sendMove(client: MultiPlayerNetService, move: Move) = synchronized(lock) {
        val match = client.match
        if (match == null || match.ended) {
            client.deliver { it.onMyTurnSent(false) }
            return@synchronized
        }
        client.deliver { it.onMyTurnSent(true) }
        match.opponentOf(client).deliver { it.onOpponentTurnReceived(move) }
    }

    private fun endMatch(match: Match) {
        match.ended = true
        removeRoom(match.serverRoom)
    }

    internal fun sendGameEnd(client: MultiPlayerNetService) = synchronized(lock) {
        val match = client.match ?: return@synchronized
        client.match = null
        if (!match.ended) endMatch(match)
    }

    /** The client leaves its match; an opponent still playing is told with onUserLeftRoom. */
    private fun leaveMatch(client: MultiPlayerNetService) {
        val match = client.match ?: return
        client.match = null
        if (!match.ended) {
            endMatch(match)
            match.opponentOf(client).deliver { it.onUserLeftRoom() }
        }
    }

    internal fun reportGameLeft(client: MultiPlayerNetService) = synchronized(lock) {
        leaveMatch(client)
    }

    /** The client has seen that its opponent left: the finished match is dropped. */
    internal fun reportOpponentLeft(client: MultiPlayerNetService) = synchronized(lock) {
        val match = client.match ?: return@synchronized
        if (match.ended) client.match = null
    }
}
