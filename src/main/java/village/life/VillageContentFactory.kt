/*
 * Creates prop actors from a skeleton directory and name and remembers each one, so detach can
 * dispose those still alive and forget them all.
 */
package village.life

import actor.SpineActor

/** Makes the props that people hold; detach disposes those still alive. */
class VillageContentFactory(private val part: VillageLifePart) {
    private val props = ArrayList<SpineActor>()

    fun createProp(dir: String, name: String) = SpineActor(part.landscape).apply {
        this.name = name
        setSkeletonDir(dir)
        setSkeletonFiles(arrayOf("$name.skel"))
        props.add(this)
    }

    fun detach() {
        // Props already disposed elsewhere are skipped, not disposed twice.
        props.filter { !it.isDisposed }.forEach { it.dispose() }
        props.clear()
    }
}
