package animal.command

import rs.lib.mp.spine.SpineObject
import village.life.Animal

/** The owner's spine, as the commands read it; an extension, so that an episode may name a spine of its own. */
val Animal.spine: SpineObject get() = actor.spineObject
