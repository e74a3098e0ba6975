/*
 * The four results that SwipeUtils.classifySwipe can return.
 */
package app.ai

enum class SwipeDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
