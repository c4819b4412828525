/*
 * Queues the tractor's rides: count round trips between path node FIELD and wherever the tractor
 * stood when the ride started.
 */
package tractor

import actor.SpineActor
import village.animal.ScriptAnimal

/** The tractor rides out to the field and back, count times. */
class ScriptTractorController(actor: SpineActor) : ScriptAnimal(actor) {
    fun startRide(count: Int) {
        // Read before reset, so each trip ends where the tractor stood; count 0 leaves an empty
        // queue.
        val home = actor.worldPositionXZ
        reset()
        repeat(count) {
            addCommand(goTo(FIELD))
            addCommand(go(home))
        }
    }

    companion object {
        const val FIELD = 42
    }
}
