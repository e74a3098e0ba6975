package app.ads

import app.achievements.GameStats
import app.achievements.LeaderboardManager
import app.achievements.PlayerProfile
import app.debug.AppLog
import app.game.Difficulty
import app.game.GameSettings
import board.BoardSize
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.utils.Timer
import com.veldenix.shared.sam.CallbackResult

/**
 * The player's results: wins, losses and ties per board and difficulty, kept in the app's
 * preferences. Recording a round also raises the rank when the results allow it and submits the
 * round to the leaderboard of the board and difficulty.
 */
class ProgressManager private constructor() {
    /**
     * Results per playable board, over all difficulties.
     */
    @JvmField
    val boardStats: MutableMap<BoardSize, GameStats> = LinkedHashMap()

    /**
     * Results per playable board and difficulty.
     */
    private val stats: MutableMap<BoardSize, MutableMap<Difficulty, GameStats>> = LinkedHashMap()

    /**
     * Lazy, so Gdx.app is first read when getInstance first loads the results.
     */
    private val prefs: Preferences by lazy { Gdx.app.getPreferences(PREFS_NAME) }

    /**
     * The round callback waiting for its delay; a new round cancels it.
     */
    private var pendingTask: Timer.Task? = null

    fun getWins(board: BoardSize): Int = getWinsOnBoard(board)

    fun getWinsOnBoard(board: BoardSize): Int = boardStats[board]?.wins ?: 0

    fun getWinCount(): Int = boardStats.values.sumOf { it.wins }

    fun getTotalWins(): Int = getWinCount()

    fun getTotalBoardWins(): Int = getWinCount()

    /**
     * The number of boards with at least WINNING_BOARD_WINS wins.
     */
    fun countWinningBoards(): Int = boardStats.values.count { it.wins >= WINNING_BOARD_WINS }

    fun getGamesCount(board: BoardSize, difficulty: Difficulty): Int =
        getBoardStats(board, difficulty)?.gamesPlayed ?: 0

    /**
     * The results on board at difficulty, summed over every board for BOARD_ALL and over every
     * difficulty for NONE. Null when no round has been played there.
     */
    fun getBoardStats(board: BoardSize, difficulty: Difficulty): GameStats? {
        val sum = GameStats()
        for ((statsBoard, byDifficulty) in stats) {
            // BOARD_ALL matches every board, and NONE below matches every difficulty.
            if (board != BoardSize.BOARD_ALL && board != statsBoard) continue
            for ((statsDifficulty, entry) in byDifficulty) {
                if (difficulty != Difficulty.NONE && difficulty != statsDifficulty) continue
                add(sum, entry)
            }
        }
        // load keeps zero entries for places never played, so null also covers those.
        return if (sum.gamesPlayed > 0) sum else null
    }

    /**
     * Records a finished round on the current board and difficulty: result 1 is a win, 0 a tie
     * and 2 a loss; moves is the number of moves the player made. After a win the next rank is
     * unlocked if the results allow it. The callback runs on the render thread after
     * CALLBACK_DELAY seconds unless cancelPending is called first.
     */
    fun recordRoundResult(result: Int, moves: Int, callback: CallbackResult<Void?>?) {
        // Only the latest round's callback can run; one still waiting from the round before is
        // dropped.
        cancelPending()
        val board = GameSettings.boardSize
        val difficulty = GameSettings.difficulty
        // Any value other than 0 or 1, not only 2, counts as a loss.
        val gameResult = when (result) {
            RESULT_WIN -> LeaderboardManager.GameResult.WIN
            RESULT_TIE -> LeaderboardManager.GameResult.TIE
            else -> LeaderboardManager.GameResult.LOSS
        }
        if (AppLog.enabled) {
            AppLog.logDebugTagged("stats", "ProgressManager recordRoundResult board = $board, difficulty = $difficulty, result = $gameResult, moves = $moves")
        }

        // Created on demand for a board or difficulty that load did not read.
        val entry = stats.getOrPut(board) { LinkedHashMap() }.getOrPut(difficulty) { GameStats() }
        addResult(entry, gameResult)
        // The board total is kept in step with the difficulty entry without a reload.
        addResult(boardStats.getOrPut(board) { GameStats() }, gameResult)
        // Only the entry just changed is written and flushed.
        save(board, difficulty, entry)

        if (gameResult == LeaderboardManager.GameResult.WIN) {
            PlayerProfile.getInstance().unlockAchievementsIfAvailable()
        }
        // Submitted only once the leaderboard is set up and has a board to post to.
        if (LeaderboardManager.isInitialized && LeaderboardManager.instance.boardId != null) {
            LeaderboardManager.instance.submitScore(gameResult)
        }

        if (callback != null) {
            pendingTask = Timer.schedule(object : Timer.Task() {
                override fun run() {
                    // Cleared before the callback runs, so a round that the callback records keeps
                    // its own pending task.
                    pendingTask = null
                    callback.onResult(null)
                }
            }, CALLBACK_DELAY)
        }
    }

    fun cancelPending() {
        pendingTask?.cancel()
        pendingTask = null
    }

    /**
     * Drops a waiting round callback and reads the results again from the preferences.
     */
    fun refreshProgress() {
        cancelPending()
        load()
    }

    private fun addResult(entry: GameStats, result: LeaderboardManager.GameResult) {
        entry.gamesPlayed++
        when (result) {
            LeaderboardManager.GameResult.WIN -> {
                entry.wins++
                entry.streak++
            }
            LeaderboardManager.GameResult.TIE -> {
                entry.ties++
                entry.streak = 0
            }
            LeaderboardManager.GameResult.LOSS -> {
                entry.losses++
                entry.streak = 0
            }
        }
        entry.score += result.score
    }

    private fun add(sum: GameStats, entry: GameStats) {
        sum.gamesPlayed += entry.gamesPlayed
        sum.wins += entry.wins
        sum.losses += entry.losses
        sum.ties += entry.ties
        // The sum keeps the longest streak, not a total: streaks of 3 and 2 give 3.
        sum.streak = maxOf(sum.streak, entry.streak)
        sum.score += entry.score
    }

    private fun load() {
        // Rebuilt from scratch: every playable board gets an entry for each recorded difficulty,
        // zero when never played.
        stats.clear()
        boardStats.clear()
        for (board in BoardSize.playableBoards()) {
            val byDifficulty = LinkedHashMap<Difficulty, GameStats>()
            val boardSum = GameStats()
            for (difficulty in RECORDED_DIFFICULTIES) {
                val key = key(board, difficulty)
                val entry = GameStats().apply {
                    // Keys look like "<board>.EASY.played"; a missing key reads as 0.
                    gamesPlayed = prefs.getInteger("$key.played", 0)
                    wins = prefs.getInteger("$key.wins", 0)
                    losses = prefs.getInteger("$key.losses", 0)
                    ties = prefs.getInteger("$key.ties", 0)
                    streak = prefs.getInteger("$key.streak", 0)
                    score = prefs.getInteger("$key.score", 0)
                }
                byDifficulty[difficulty] = entry
                add(boardSum, entry)
            }
            stats[board] = byDifficulty
            boardStats[board] = boardSum
        }
    }

    private fun save(board: BoardSize, difficulty: Difficulty, entry: GameStats) {
        val key = key(board, difficulty)
        prefs.putInteger("$key.played", entry.gamesPlayed)
        prefs.putInteger("$key.wins", entry.wins)
        prefs.putInteger("$key.losses", entry.losses)
        prefs.putInteger("$key.ties", entry.ties)
        prefs.putInteger("$key.streak", entry.streak)
        prefs.putInteger("$key.score", entry.score)
        prefs.flush()
    }

    /**
     * Built from enum names, so renaming a board or difficulty constant leaves its stored results
     * unread.
     */
    private fun key(board: BoardSize, difficulty: Difficulty): String = "${board.name}.${difficulty.name}"

    companion object {
        const val RESULT_TIE = 0
        const val RESULT_WIN = 1

        /**
         * Wins on a board that make it count for the STRATEGIAN rank.
         */
        const val WINNING_BOARD_WINS = 5

        private const val CALLBACK_DELAY = 2f
        private const val PREFS_NAME = "progress"

        /**
         * Only these difficulties are read back by load.
         */
        private val RECORDED_DIFFICULTIES = arrayOf(Difficulty.EASY, Difficulty.MEDIUM, Difficulty.EXPERT, Difficulty.ONLINE)

        /**
         * The first getInstance reads every result from the preferences.
         */
        private val shared: ProgressManager by lazy { ProgressManager().apply { load() } }

        @JvmStatic
        fun getInstance(): ProgressManager = shared
    }
}
