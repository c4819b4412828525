/*
 * Adds MoveTo, a command that turns the walker and ends within its own start.
 */
package village.life

import actor.SpineActor
import animal.command.Command

open class Walkable(actor: SpineActor) : Animal(actor) {

    /** Turns the walker to the given facing. */
    open inner class MoveTo(private val toFacing: Int) : Command() {
        override val commandName get() = "moveTo($toFacing)"

        override fun start() {
            // The facing setter also turns the actor.
            facing = toFacing
            finish()
        }
    }
}
