/*
 * Builds test villages and ticks them at a fixed 30 steps per second.
 */
package village.life

import actor.SpineActor
import util.DebugFlags

/** A village as the start program makes it: the debug flags set, the part attached. */
fun village(debug: Boolean = true, testMode: Boolean = false, setup: (VillageLandscape) -> Unit = {}): VillageLandscape {
    // These flags are global and every call sets them again, so the last village built decides
    // them.
    DebugFlags.enabled = debug
    DebugFlags.testMode = testMode
    DebugFlags.showSnowman = false
    return VillageLandscape(VillageStyle(VillageStyle.Region.EAST)).also {
        // setup runs before attach, so any storage values it writes are in place when the part
        // starts.
        setup(it)
        it.part.attach()
    }
}

/** Ticks the scene until the condition holds; false when the seconds run out first. */
fun VillageLandscape.runUntil(seconds: Float, condition: () -> Boolean): Boolean {
    // This runs seconds times 30 ticks of 1/30 s, so 0.2 gives 6; the condition is checked once
    // more after the last tick.
    repeat((seconds * 30).toInt()) {
        if (condition()) return true
        tick(1 / 30f)
    }
    return condition()
}

fun VillageLandscape.run(seconds: Float) = runUntil(seconds) { false }

fun VillageLifePart.actor(name: String) = container.getChildByName(name) as SpineActor
