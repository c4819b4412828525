/*
 * Makes the cow a visit target with two branches and queues grazing at node 5 with count 3.
 */
package cow

import actor.SpineActor
import village.animal.TargetScriptAnimal
import village.life.AnimalTarget.Branch

/** The cow grazes; grandma visits it for milking, from either side. */
class ScriptCowController(actor: SpineActor) : TargetScriptAnimal(actor, 1, listOf(Branch(1), Branch(2))) {
    fun startActivity() = queueActivity(5, "graze", 3)
}
