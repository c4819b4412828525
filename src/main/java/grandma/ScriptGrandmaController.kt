/*
 * Grandma's controller queues her activities: feeding, milking the cow, and the painting scene
 * with grandpa.
 */
package grandma

import actor.SpineActor
import animal.command.CommandBarrier
import animal.command.CommandVisitTarget
import cow.ScriptCowController
import village.animal.ScriptAnimal

/** Grandma's controller: feeding the chickens, milking the cow, painting grandpa. */
class ScriptGrandmaController(actor: SpineActor) : ScriptAnimal(actor) {

    fun startActivity() = queueActivity(19, "feed", 2)

    fun startMilking(count: Int) {
        // The cow actor's script must be a ScriptCowController, or the cast throws.
        val cow = landscape().cowActor.script as ScriptCowController
        queueActivity(listOf(CommandVisitTarget(cow)), "milk", count)
        behavior.enter(this, cow.id())
    }

    /** Goes to the easel; then grandpa is called to pose and both meet at a barrier before she paints. */
    fun startMona(duration: Long, then: () -> Unit) = queueActivity(listOf(goTo(EASEL), after {
        then()
        // Grandpa's actor must have a script; the two then share one list object, so later changes
        // show to both.
        val grandpa = landscape().grandpaActor.script!!
        animalsInScene = mutableListOf(this, grandpa)
        grandpa.animalsInScene = animalsInScene
    }, CommandBarrier()), "mona", 0, seconds(duration))

    companion object {
        const val EASEL = 28
    }
}
