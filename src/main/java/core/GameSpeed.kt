/*
 * Gives the game speed factor, which is always 1.
 */
package core

object GameSpeed {
    fun factor() = 1f
}
