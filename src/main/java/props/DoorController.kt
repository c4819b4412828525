/*
 * Plays door clips on track 0 of the door's spine. playPart plays a part once at a time scale, or
 * returns null when the spine has no such clip, which Humanoid takes as the signal to skip
 * syncing.
 */
package props

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.LandscapeContext

/** The house door: its spine in the door actor, playing the door parts of people's entries and exits. */
class DoorController(val spine: SpineObject, context: LandscapeContext) {

    fun hasPart(name: String) = spine.state.hasAnimation(name)

    fun playPart(name: String, timeScale: Float): SpineTrackEntry? =
        if (hasPart(name)) spine.setAnimation(0, name, false).also { it.setTimeScale(timeScale) } else null

    /** Queued after the part that plays. */
    fun play(name: String, timeScale: Float, loop: Boolean) = spine.setAnimation(0, name, loop, true).setTimeScale(timeScale)

    /**
     * Null when the spine's parent is not an Actor; episodes then skip placing the person at the
     * door and walking to it.
     */
    fun actor() = spine.parent as? Actor

    fun detach() = spine.state.clearTrack(0)
}
