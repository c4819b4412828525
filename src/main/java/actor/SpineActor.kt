/*
 * An actor that holds one spine skeleton, built lazily from the folder and file given to its
 * setters, and an optional script that it updates each tick. The first read of spineObject builds
 * the spine, stores it as content and starts the default animation, so the setters must run before
 * anything reads spineObject, setFlipX included. runScript swaps the script the actor drives;
 * episodes use it to hand the actor back to their parent script.
 */
package actor

import rs.core.event.Signal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.spine.SpineObject
import scene.Landscape
import village.animal.ScriptAnimal
import village.life.VillageLandscape

/** An actor showing a spine built from its placeholder skeleton, driven by a script. */
class SpineActor(val world: Landscape) : Actor() {
    var script: ScriptAnimal? = null
        private set
    val onTap = Signal<InteractionEvent>()
    private var skeletonDir = ""
    private var atlasName = ""
    private var skeletonFiles = arrayOf<String>()
    private var defaultAnimation: String? = null
    private var layerMode = 0

    /** Built under the part's spine manager on first use. */
    val spineObject: SpineObject
        get() = content as? SpineObject ?: load()

    /**
     * Needs world to be a VillageLandscape and skeletonFiles to hold at least one name; only the
     * first file is built.
     */
    private fun load(): SpineObject {
        val spine = (world as VillageLandscape).part.getSpineBuilder().build(skeletonDir, skeletonFiles[0])
        defaultAnimation?.let { spine.setAnimation(0, it, true) }
        // Storing the spine as content makes later reads of spineObject return this same object
        // instead of building again.
        content = spine
        return spine
    }

    fun runScript(s: ScriptAnimal) {
        // The script is recorded before start runs, and each call starts the given script again,
        // even one that ran before.
        script = s
        s.start()
    }

    /** Runs the action once the skeleton is loaded; loading is immediate here. */
    fun whenReady(action: (SpineActor) -> Unit) {
        spineObject
        action(this)
    }

    fun setSkeletonDir(dir: String) {
        skeletonDir = dir
    }

    fun setAtlasName(name: String) {
        atlasName = name
    }

    fun setSkeletonFiles(files: Array<String>) {
        skeletonFiles = files
    }

    fun setDefaultAnimation(name: String) {
        defaultAnimation = name
    }

    fun setLayerMode(mode: Int) {
        layerMode = mode
    }

    fun setFlipX(flip: Boolean) {
        // Negating the root bone's x scale mirrors the whole skeleton; a skeleton without a bone
        // named root is left unchanged.
        spineObject.skeleton.findBone("root")?.scaleX = if (flip) -1f else 1f
    }

    override fun tick(dt: Float) {
        super.tick(dt)
        script?.update(dt)
    }

    override fun dispose() {
        super.dispose()
        onTap.clear()
    }
}
