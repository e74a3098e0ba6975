/*
 * Immutable x and y pair of floats, stored in BoardState.points.
 */
package app.ai

class Point(override val x: Float, override val y: Float) : Coordinate {

}
