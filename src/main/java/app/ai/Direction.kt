/*
 * The eight neighbour steps that WinChecker walks, used in opposite pairs.
 */
package app.ai

enum class Direction {
    LEFT,
    RIGHT,
    UP,
    DOWN,
    UP_LEFT,
    UP_RIGHT,
    DOWN_LEFT,
    DOWN_RIGHT
}
