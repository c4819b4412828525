/*
 * Each update advances the part's effect queue by dt in whole milliseconds (0.0333 s gives 33),
 * runs each due entry's action and, for an entry named rain, starts grandpa's umbrella episode.
 */
package village.life

import grandpa.GrandpaSequenceScript
import grandpa.ScriptGrandpaController

/** Runs the part's effects as they fall due; when "rain" does, grandpa comes out with his umbrella. */
class VillageWeatherController(private val part: VillageLifePart) {

    fun update(dt: Float) {
        for (entry in part.getEffectQueue().update((dt * 1000).toLong())) {
            entry.action?.invoke()
            if (entry.name == "rain") startUmbrella()
        }
    }

    private fun startUmbrella() {
        // Only grandpa's controller script starts the episode; while another script runs, rain
        // starts nothing.
        val script = part.grandpaActor.script as? ScriptGrandpaController ?: return
        script.runSubScript(GrandpaSequenceScript(script, part.grandpaActor))
    }
}
