/*
 * Makes the dog a visit target with three branches and queues digging at node 21 with count 2.
 */
package dog

import actor.SpineActor
import village.animal.TargetScriptAnimal
import village.life.AnimalTarget.Branch

/** The dog digs about; grandpa visits it to play, from either side or into play state 3. */
class ScriptDogController(actor: SpineActor) : TargetScriptAnimal(actor, 2, listOf(Branch(1), Branch(2), Branch(3))) {
    fun startActivity() = queueActivity(21, "dig", 2)
}
