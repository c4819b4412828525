/*
 * An episode with entry variant 1: after the door, grandpa stretches, opens the umbrella, starts
 * its animation, walks to node 19 and closes the umbrella, and then the base episode takes him
 * back in.
 */
package grandpa

import actor.SpineActor
import app.grandpa.GrandpaActor

/** Grandpa comes out, stretches, opens his umbrella, walks, closes it and goes back in. */
class GrandpaSequenceScript(script: ScriptGrandpaController, actor: SpineActor) : GrandpaActor("grandpa_sequence", script, actor, 1) {

    override fun onStart() {
        addCommand(StretchAction())
        addCommand(UmbrellaOpenAction())
        addCommand(after { playUmbrellaAnimation() })
        addCommand(goTo(WALK_TO))
        addCommand(UmbrellaCloseAction())
    }

    companion object {
        const val WALK_TO = 19
    }
}
