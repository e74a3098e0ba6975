package app.ai

/**
 * A position on the board group; the board's cell centres (BoardState.points) are Coordinates.
 */
interface Coordinate {
    /**
     * Measured in the board group's space, not in the stage's.
     */
    val x: Float
    val y: Float
}
