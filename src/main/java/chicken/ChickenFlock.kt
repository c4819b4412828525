/*
 * Makes three chickens and sets them pecking; they are shown only while the season is not winter,
 * and their visibility changes only when update runs.
 */
package chicken

import actor.SpineActor
import scene.LandscapeContext

/** A few chickens pecking about the yard; in winter they stay in the coop. */
class ChickenFlock(private val context: LandscapeContext) {
    val chickens = List(3) { i ->
        SpineActor(context.landscape).apply {
            name = "chicken$i"
            setSkeletonDir("chicken")
            setSkeletonFiles(arrayOf("chicken.skel"))
            // chicken0 stands at (480, 140), chicken1 at (510, 150) and chicken2 at (540, 160).
            worldX = 480f + 30f * i
            worldZ = 140f + 10f * i
        }
    }

    fun start() {
        chickens.forEach { it.spineObject.setAnimation(0, "peck", true) }
        update()
    }

    fun update() = chickens.forEach { it.setVisible(context.state.season.value != "winter") }

    fun dispose() = chickens.forEach { it.dispose() }
}
