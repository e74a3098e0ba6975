package app.ai

/**
 * Plain x/y position; being a Coordinate lets it use getCellFromList.
 */
class Point(val x: Float, val y: Float) : Coordinate {

}
