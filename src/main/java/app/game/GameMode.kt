/*
 * Game modes, of which CLASSIC is the only one.
 */
package app.game

enum class GameMode {
    CLASSIC
}
