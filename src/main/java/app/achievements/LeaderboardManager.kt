/*
 * Maps the board size and difficulty in GameSettings to a leaderboard id and submits game results
 * to that board through ServiceManager. A single instance is built by initialize from a map whose
 * keys look like "7x7_medium", and instance must not be read before that call. Keys are built the
 * same way for the current settings and for explicit lookups: columns, "x", rows, an underscore,
 * then the lowercased difficulty.
 */
package app.achievements

import app.ads.ServiceManager
import app.debug.AppLog
import app.game.Difficulty
import app.game.GameSettings
import app.platform.Logger
import board.BoardSize
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class LeaderboardManager private constructor(private val leaderboardIds: Map<String, String>) {
    private val scoreCounts = HashMap<String, Int>()
    /**
     * For example, 7 columns, 7 rows and a difficulty whose toString is MEDIUM give "7x7_medium".
     */
    private val boardKey: String
        get() = "${GameSettings.boardSize.columns}x${GameSettings.boardSize.rows}_${GameSettings.difficulty.toString().lowercase()}"

    /**
     * Null when the current settings have no entry in the map.
     */
    val boardId: String?
        get() = leaderboardIds[boardKey]

    val globalBoardId: String
        get() = "YOUR_GLOBAL_LEADERBOARD_ID"

    // Falls back to the global leaderboard when no specific board or difficulty is selected
    fun getLeaderboardId(board: BoardSize, diff: Difficulty): String {
        return if (board == BoardSize.BOARD_ALL || diff == Difficulty.NONE) {
            globalBoardId
        } else {
            val boardKey = "${board.columns}x${board.rows}_${diff.toString().lowercase()}"
            // Throws NullPointerException when the map has no id for the built key.
            leaderboardIds[boardKey]!!
        }
    }

    fun submitScore(leaderboardResult: GameResult) {
        // Uses the board for the current settings rather than one chosen by the caller, throws if
        // boardId is null, and sends the enum's score, for example 2 for WIN.
        ServiceManager.getInstance().serviceApi.submitLeaderboardScore(boardId!!, leaderboardResult.score)
        if (AppLog.isEnabled) {
            val board = GameSettings.boardSize.toString()
            val diff = GameSettings.difficulty.toString()
            if (AppLog.isEnabled) {
                Logger.log("stats","LeaderboardScore set: board = $board, diff = $diff, boardId = $boardId")
            }
        }
    }

    /**
     * score is the value passed to submitLeaderboardScore: 2, 1 or -1.
     */
    enum class GameResult(val score: Int) {
        WIN(2),
        TIE(1),
        LOSS(-1)
    }

    companion object {
        private val initialized = AtomicBoolean()
        private lateinit var INSTANCE: LeaderboardManager

        /**
         * Throws UninitializedPropertyAccessException if read before initialize.
         */
        val instance: LeaderboardManager
            get() = INSTANCE

        val isInitialized: Boolean
            get() = initialized.get()

        /**
         * Only the first call creates the instance, and later calls are ignored even when they
         * pass a different map.
         */
        fun initialize(leaderboardIds: Map<String, String>) {
            if (!initialized.getAndSet(true)) {
                INSTANCE = LeaderboardManager(leaderboardIds)
            }
        }
    }

    /**
     * Seeds a zero count for "global" and for each of the sixteen size and difficulty keys.
     */
    init {
        scoreCounts["global"] = 0
        scoreCounts["6x7_easy"] = 0
        scoreCounts["6x7_medium"] = 0
        scoreCounts["6x7_expert"] = 0
        scoreCounts["6x7_online"] = 0
        scoreCounts["7x7_easy"] = 0
        scoreCounts["7x7_medium"] = 0
        scoreCounts["7x7_expert"] = 0
        scoreCounts["7x7_online"] = 0
        scoreCounts["8x8_easy"] = 0
        scoreCounts["8x8_medium"] = 0
        scoreCounts["8x8_expert"] = 0
        scoreCounts["8x8_online"] = 0
        scoreCounts["9x9_easy"] = 0
        scoreCounts["9x9_medium"] = 0
        scoreCounts["9x9_expert"] = 0
        scoreCounts["9x9_online"] = 0
    }
}
