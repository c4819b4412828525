/*
 * Builds spines for the life part under its spine manager and gives them a winter skin once a
 * context has been attached.
 */
package builder

import rs.lib.mp.spine.SpineObject
import scene.LandscapeContext
import village.life.VillageLifePart

/** Builds the part's spines under its spine manager; once attached, a winter skin is worn in winter. */
class SpineBuilder(private val part: VillageLifePart) {
    private var context: LandscapeContext? = null

    fun attach(context: LandscapeContext) {
        this.context = context
    }

    fun build(dir: String, file: String) = SpineObject(part.getSpineManagerId(), dir, file).also {
        // Before attach the context is null, so no skin is set; the skin is chosen only at build
        // time, not on later season changes.
        if (context?.state?.season?.value == "winter" && "winter" in it.skeleton.skins) it.skeleton.setSkin("winter")
    }
}
