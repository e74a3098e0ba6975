/*
 * Mutable tally of games, wins, losses, ties, streak and score, exposed as Java fields.
 */
package app.achievements

class GameStats {
    @JvmField
    var gamesPlayed: Int = 0

    @JvmField
    var wins: Int = 0

    @JvmField
    var losses: Int = 0

    @JvmField
    var ties: Int = 0

    @JvmField
    var streak: Int = 0

    @JvmField
    var score: Int = 0
}
