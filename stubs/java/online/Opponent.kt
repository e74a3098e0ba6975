// The other player for the multiplayer server stand-in, so that one person can try online play on
// the phone stand-in: the client "Bob", driven by the phone session's typed "opponent" commands.
// When told, Bob creates a room or asks to join a waiting one, and leaves. By himself he accepts
// whoever asks to join his room and plays his moves in his match: a free column at random, three
// seconds after the other player's move (the time his phone takes to show it) or a second after a
// round he opens starts.
package online

import app.ai.Cell
import app.ai.WinChecker
import app.multiplayer.MultiPlayerError
import app.multiplayer.MultiPlayerNetListener
import app.multiplayer.MultiPlayerSource
import board.BoardSize
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import com.veldenix.shared.multiplayer.data.db.Room
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Opponent {
    const val NAME = "Bob"
    private const val HELP = "opponent create [6x7|7x7|8x8|9x9] [rounds] [seconds per move] | opponent join | opponent leave"

    private val service = MultiPlayerNetService(NAME)
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "opponent").apply { isDaemon = true }
    }

    // Bob's view of the round being played (on the worker thread): the cells, his side, the round.
    private var cells: Array<Array<Cell>> = emptyArray()
    private var seed = Seed.CROSS
    private var round = 0
    private var roundOver = true

    /** Carries out a typed command ("create ...", "join", "leave") and tells what Bob did. */
    @JvmStatic
    fun command(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        service.connect(listener)
        service.onOpponentRoundStarted = { round -> worker.execute { roundStarted(round) } }
        return when (words[0]) {
            "create" -> {
                val board = BoardSize.playableBoards().firstOrNull { "${it.rows}x${it.columns}" == words.getOrNull(1) }
                    ?: BoardSize.defaultBoard()
                val rounds = words.getOrNull(2)?.toIntOrNull() ?: 3
                val seconds = words.getOrNull(3)?.toIntOrNull() ?: 30
                service.createRoom(board, rounds, seconds, Seed.CROSS)
                "$NAME creates a room: ${board.rows}x${board.columns}, X, $rounds rounds, $seconds s per move"
            }
            "join" -> {
                val room = MultiPlayerServer.waitingRoomFor(service) ?: return "$NAME finds no room to join"
                service.joinRoom(room.first, room.second)
                "$NAME asks to join a room on ${room.first.rows}x${room.first.columns}"
            }
            "leave" -> {
                service.stop()
                "$NAME leaves"
            }
            else -> HELP
        }
    }

    /** What Bob has heard and done, in order (also printed for the person at the phone). */
    @JvmField
    val news = CopyOnWriteArrayList<String>()

    private fun say(text: String) {
        news.add(text)
        println("opponent: $text")
    }

    private fun roundStarted(round: Int) {
        val match = service.match ?: return
        val board = match.serverRoom.board
        val creatorSeed = match.serverRoom.room.playerCreatorSeed
        seed = if (match.host === service) creatorSeed else if (creatorSeed == Seed.CROSS) Seed.NOUGHT else Seed.CROSS
        cells = Array(board.rows) { row -> Array(board.columns) { col -> Cell(row, col) } }
        this.round = round
        roundOver = false
        // Cross opens the first round, and the opener alternates.
        if ((round % 2 == 1) == (seed == Seed.CROSS)) playAfter(1)
    }

    private fun playAfter(seconds: Long) {
        worker.schedule({ play() }, seconds, TimeUnit.SECONDS)
    }

    private fun play() {
        if (roundOver || service.match?.ended != false) return
        val col = cells[0].indices.filter { cells[0][it].isEmpty() }.random()
        val row = cells.indices.last { cells[it][col].isEmpty() }
        place(row, col, seed)
        say("$NAME plays column ${col + 1}")
        service.sendMove(Move(row, col, round))
    }

    private fun place(row: Int, col: Int, placed: Seed) {
        cells[row][col].seed = placed
        val won = WinChecker.isWinningMove(cells, cells[row][col])
        if (won || cells[0].none { it.isEmpty() }) roundOver = true
    }

    private val listener = object : MultiPlayerNetListener {
        override fun onUserRequestJoinToMyRoom(opponentUsername: String) {
            say("$opponentUsername asks to join; $NAME accepts")
            worker.schedule({ service.acceptJoin() }, 1, TimeUnit.SECONDS)
        }

        override fun onMyJoinRequestDeclined(usernameCreator: String) = say("$usernameCreator declines $NAME")

        override fun onMyJoinToUserRoom(isSucceed: Boolean, opponentUsername: String) =
            say("$opponentUsername accepts $NAME: the game starts")

        override fun onUserJoinedMyRoom(opponentUsername: String, mySeed: Seed) =
            say("$opponentUsername joins $NAME's room: the game starts")

        override fun onOpponentTurnReceived(move: Move) {
            worker.execute {
                if (move.round != round || roundOver) return@execute
                place(move.row, move.col, if (seed == Seed.CROSS) Seed.NOUGHT else Seed.CROSS)
                if (!roundOver) playAfter(3)
            }
        }

        override fun onUserLeftRoom() {
            say("the other player leaves $NAME's game")
            service.reportOpponentLeft(service.match?.host === service)
        }

        override fun onError(multiPlayerSource: MultiPlayerSource, multiPlayerError: MultiPlayerError) =
            say("$multiPlayerSource: $multiPlayerError")

        override fun onRoomStatusChanged(gameBoard: BoardSize, room: Room) {}
        override fun onRoomRemoved(gameBoard: BoardSize, room: Room) {}
        override fun onNewRoomAdded(gameBoard: BoardSize, room: Room) {}
        override fun onMyTurnSent(isSent: Boolean) {}
        override fun onMyRoomCreated(isCreated: Boolean, serverKey: String) {}
        override fun onMyJoinRequestWaitingConfirmation(usernameCreator: String) {}
        override fun onLatestVersion(buildNumber: Int) {}
        override fun onRoundsCreated(isCreated: Boolean) {}
        override fun onRoomsResult(rooms: Map<BoardSize, Map<String, Room>>) {}
    }
}
