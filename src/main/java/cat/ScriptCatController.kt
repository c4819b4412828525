/*
 * Queues the cat's only activity, sleep, at path node 18 with count 2.
 */
package cat

import actor.SpineActor
import village.animal.ScriptAnimal

/** The cat naps on the stump. */
class ScriptCatController(actor: SpineActor) : ScriptAnimal(actor) {
    fun startActivity() = queueActivity(18, "sleep", 2)
}
