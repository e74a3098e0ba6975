/*
 * Marks X and O plus a combined XO value.
 */
package app.game

enum class Mark {
    X,
    O,
    XO
}
