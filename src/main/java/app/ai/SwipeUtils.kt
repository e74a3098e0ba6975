/*
 * Sorts a drag into one of four directions by comparing its angle to 45 degrees.
 */
package app.ai

import kotlin.math.abs
import kotlin.math.atan2

object SwipeUtils {

    fun classifySwipe(startX: Float, startY: Float, endX: Float, endY: Float): SwipeDirection {
        val dx = abs(endX - startX).toDouble()
        val dy = abs(endY - startY).toDouble()
        val angle = Math.toDegrees(atan2(dy, dx))
          // Both deltas are absolute values, so the angle lies between 0 and 90. An exact 45
          // counts as horizontal, and a zero-length drag gives RIGHT.
          return if (angle <= 45) {
            if (endX < startX) SwipeDirection.LEFT else SwipeDirection.RIGHT
        } else {
            if (endY > startY) SwipeDirection.UP else SwipeDirection.DOWN
        }
    }


}
