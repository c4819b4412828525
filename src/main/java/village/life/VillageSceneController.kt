/*
 * Builds the village's actors for the life part: spine loads are wrapped as tasks that hand the
 * built spine, or null, to a binder, and actors are created at path nodes and remembered.
 * finishActors then adds the door, those actors and the chickens to the part's container and wires
 * the tap listeners that change skins, so it needs the part's actors, controllers and flock to
 * exist already. Static spines such as the well, stump and extra tree go straight into the
 * container at their nodes, the tree with a looping wind clip and the snowman at most once.
 */
package village.life

import actor.SpineActor
import grandpa.ScriptGrandpaController
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject

/** Loads the village's spines, creates its actors at their places and puts them in the part's container. */
class VillageSceneController(private val part: VillageLifePart) {
    private val actors = ArrayList<SpineActor>()

    /**
     * The build runs when the task runs, not here, and bind may receive null.
     */
    private fun load(name: String, bind: (SpineObject?) -> Unit) = Task { bind(part.getSpineBuilder().build(name, "$name.skel")) }

    fun loadDoorSpine(bind: (SpineObject?) -> Unit) = load("door", bind)
    fun loadWellSpine(bind: (SpineObject?) -> Unit) = load("well", bind)
    fun loadStumpSpine(bind: (SpineObject?) -> Unit) = load("stump", bind)
    fun loadTreeSpine(bind: (SpineObject?) -> Unit) = load("tree", bind)
    fun loadTreeAddSpine(bind: (SpineObject?) -> Unit) = load("tree_add", bind)
    fun loadSnowmanSpine(bind: (SpineObject?) -> Unit) = load("snowman", bind)

    /**
     * Sets x and depth from the node's position and keeps every other actor field.
     */
    private fun <T : Actor> place(actor: T, node: Int) = actor.apply {
        val p = part.getViewModel().node(node).position
        worldX = p.values[0]
        worldZ = p.values[1]
    }

    /**
     * Both skeleton directory and file are named after the actor; adding it to actors is what lets
     * finishActors put it into the container.
     */
    private fun create(name: String, node: Int) = place(SpineActor(part.landscape), node).apply {
        this.name = name
        setSkeletonDir(name)
        setSkeletonFiles(arrayOf("$name.skel"))
        actors.add(this)
    }

    /**
     * Grandpa runs his controller script from the moment he is created.
     */
    fun createGrandpaActor() = create("grandpa", DOOR).also { it.runScript(ScriptGrandpaController(it)) }
    fun createGrandmaActor() = create("grandma", 13)
    fun createDogActor() = create("dog", 14)
    fun createCatActor() = create("cat", 10)
    fun createHorseActor() = create("horse", 3)
    fun createCowActor() = create("cow", 6)
    /**
     * The pig waits hidden at the door node until an episode shows it.
     */
    fun createPigActor() = create("pig", DOOR).also { it.setVisible(false) }
    fun createTractorActor() = create("tractor", 40)

    /** The actors, the door and the chickens go into the container; taps on grandpa, grandma and the horse change skins. */
    fun finishActors() {
        val container = part.container
        // The door is a plain actor wrapping the door controller's spine, placed at DOOR, where
        // grandpa and the pig also start.
        container.addChild(place(Actor().apply { name = "door_spn"; content = part.doorController.spine }, DOOR))
        actors.forEach { container.addChild(it) }
        part.chickenFlock.chickens.forEach { container.addChild(it) }
        part.grandpaActor.onTap.add(part.getGrandpaSkinListener()::onEvent)
        part.grandmaActor.onTap.add(part.getGrandmaSkinListener()::onEvent)
        part.horseActor.onTap.add(part.getHorseSkinListener()::onEvent)
    }

    private fun attach(name: String, spine: SpineObject, node: Int, holder: DisplayObject = part.container) =
        holder.addChild(place(Actor().apply { this.name = name; content = spine }, node))

    fun attachWellSpine(spine: SpineObject) = attach("well_spn", spine, 16)
    fun attachStumpSpine(spine: SpineObject) = attach("stump_spn", spine, 18)
    fun attachTreeAddSpine(spine: SpineObject) = attach("tree_add_spn", spine, 26)

    /** The tree keeps its wind animation on track 1. */
    fun createTreeActor(spine: SpineObject) = place(SpineActor(part.landscape), 20).also {
        it.name = "tree_spn"
        it.content = spine
        spine.setAnimation(1, "wind", true)
        part.container.addChild(it)
    }

    fun attachSnowmanSpine(spine: SpineObject?) {
        // A null spine, or a snowman_spn already anywhere under the container, leaves the scene as
        // it is, so repeated loads still add a single snowman.
        if (spine == null || part.container.getChildByNameOrNullRecursive("snowman_spn") != null) return
        val holder = Actor().apply { name = "snowman" }
        part.container.addChild(holder)
        // The spine sits inside its own holder named snowman rather than directly in the
        // container.
        attach("snowman_spn", spine, 33, holder)
    }

    companion object {
        const val DOOR = 12
    }
}
