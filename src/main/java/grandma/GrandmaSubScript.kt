/*
 * Grandma's simple-entry episode, named after its chore: she walks to node 16 and plays the clip
 * of that name, and then the base episode takes her back in.
 */
package grandma

import actor.SpineActor
import animal.command.CommandPlayAnimation
import character.Humanoid

/** Grandma comes out of the house for a chore (the clip of that name at the bin) and goes back in. */
class GrandmaSubScript(private val name: String, script: ScriptGrandmaController, actor: SpineActor) : Humanoid("grandma_$name", actor, 0) {

    override fun onStart() {
        addCommand(goTo(BIN))
        addCommand(CommandPlayAnimation(name))
    }

    companion object {
        const val BIN = 16
    }
}
