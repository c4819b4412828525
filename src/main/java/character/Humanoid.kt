/*
 * Runs a scripted episode of a person on a spine actor, acting as that actor's script. start calls
 * the hooks in order, and onEnter by default queues the door-opening script. Each update adds the
 * elapsed time and calls the base update. In an episode that is not standalone, once the queue is
 * empty, it queues a walk to the door, the closing door script and Hide, whose onHide hands the
 * actor back to parentScript. The person's door clips are paired with the door's parts, and each
 * frame the door part takes its track time from the person's clip. Props are children of the body,
 * looked up both by name and by slot.
 */
package character

import actor.SpineActor
import animal.command.Command
import command.Hide
import effects.EffectQueue
import graph.NodeGraph
import q7.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import village.animal.ScriptAnimal
import kotlin.random.Random

/**
 * A scripted appearance of a person: onInit, setupSkin, onEnter, onStart, then each tick onUpdate and onTick
 * (milliseconds). By default it comes out through the door; when its commands run out, an episode that is not
 * standalone walks back in and hides, and the controller takes the actor back.
 */
open class Humanoid(val id: String, actor: SpineActor, variant: Int) : ScriptAnimal(actor) {
    /**
     * 0 marks a simple entry.
     */
    private val entryVariant = variant
    var parentScript: ScriptAnimal? = null
    val body get() = actor
    private var standalone = false
    /**
     * Set once the walk back in is queued and cleared only by prepareEnter, so the return is
     * queued once per episode.
     */
    private var closing = false
    /**
     * Seconds since the episode started, summed from the dt passed to update.
     */
    private var elapsed = 0f
    private var entryDuration = 0f
    private var bodyWidth = 0f
    private var turnSpeed = 0f
    private var stepLength = 0f
    private var occludedAlpha = 1f
    private val offset = Vector2()
    /**
     * Pairs of the person's track entry and the door's, cleared at each entry and at each door
     * script.
     */
    private val synced = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    /**
     * A prop may be listed here by name and in propSlots by slot; detachProp removes it from both.
     */
    private val props = HashMap<String, SpineActor>()
    private val propSlots = HashMap<Int, SpineActor>()
    private val random = Random.Default

    /** The time scale of entries through the door. */
    open val scale: Float get() = 1f

    fun world() = actor.world
    fun ground() = path
    fun offset() = offset
    /**
     * Falls back to the world root while the body has no parent.
     */
    fun displayParent() = body.parent ?: world().root
    fun time() = elapsed
    fun randomizer(): Random = random
    fun isSimpleEntry() = entryVariant == 0
    fun skeletonObject() = actor.spineObject
    fun refreshSkeleton() = clearAnimations()
    fun syncedEntries() = synced

    fun setRoute(route: NodeGraph) {
        path = route
    }

    fun setStandalone(value: Boolean) {
        standalone = value
    }

    fun setEntryDuration(seconds: Float) {
        entryDuration = seconds
    }

    fun setBodyWidth(value: Float) {
        bodyWidth = value
    }

    fun setTurnSpeed(value: Float) {
        turnSpeed = value
    }

    fun setStepLength(value: Float) {
        stepLength = value
    }

    fun setOccludedAlpha(value: Float) {
        occludedAlpha = value
    }

    /** Stands z units off the ground line. */
    fun setZOffset(z: Int) {
        // The offset keeps z in its second value, which is Z.
        offset.values[1] = z.toFloat()
        // Example: if the route's nearest point to the body has Z 120 and z is 5, the body stands
        // at Z 125. The route must be set first, since ground() is path.
        body.worldZ = ground().clamp(body.worldPositionXZ).values[1] + z
    }

    fun playSound(name: String) = landscape().soundPlayer.play(name)

    /**
     * The entry is named after the sound, so removing that name from the queue drops every pending
     * entry for it; its action, when run, plays the sound.
     */
    fun playSoundDelayed(ms: Long, name: String) = landscape().getEffectQueue().add(EffectQueue.Entry(name) { playSound(name) }, ms)

    /** Replaces the running command. */
    fun switchCommand(c: Command) {
        // The running command is dropped and pushAt is reset to 0 before c is pushed; the queued
        // commands are left in place.
        command = null
        pushAt = 0
        pushCommand(c)
    }

    fun stopWalking() {
        // mapWalkAnimation receives the track name as walkAnim; the default returns null, so only
        // an override that returns a clip makes this play anything, once and without looping.
        mapWalkAnimation(trackNames[0], true)?.let { setAnimation(trackNames[0], it, false) }
    }

    open fun mapWalkAnimation(walkAnim: String, stop: Boolean): String? = null

    /**
     * Each pair holds the person's clip first, then the door part played with it.
     */
    open fun getOpenAnimation(track: Int) = Pair("home_in", "open_home_in")

    open fun getCloseAnimation(flipped: Boolean) = Pair("home_out", "open_home_out")

    /** Plays the person's clip with the door part, the two kept in step. */
    private fun playWithDoor(animations: Pair<String, String>) {
        val entry = playAnimation(0, animations.first, false)
        val door = landscape().doorController.playPart(animations.second, scale)
        // A pair is kept only when both clips played; playPart returns null when the door has no
        // such part, and then nothing is synced.
        if (entry != null && door != null) synced.add(Pair(entry, door))
    }

    open fun playOpen(willBeVisible: Boolean) {
        // Facing 1 is set before the entry clip starts; willBeVisible is not read here.
        facing = 1
        playWithDoor(getOpenAnimation(0))
    }

    /** Resets the episode at the house door. */
    fun prepareEnter() {
        closing = false
        synced.clear()
        // Without a door actor the body keeps its position; otherwise it is placed one Z unit past
        // the door.
        landscape().doorController.actor()?.let {
            body.worldX = it.worldX
            body.worldZ = it.worldZ + 1f
        }
        body.setVisible(true)
    }

    open fun onInit() {}
    open fun setupSkin() {}

    open fun onEnter() {
        prepareEnter()
        addCommand(DoorScript(true))
    }

    open fun onStart() {}
    open fun onUpdate(dt: Long) {}
    open fun onTick(dt: Long) {}
    open fun onDispose() {}

    /** The episode is over: the controller takes the actor back. */
    open fun onHide() {
        // onDispose runs before the hand-back; with no parentScript, the actor keeps this script.
        onDispose()
        // runScript makes the parent the actor's script and starts it again.
        parentScript?.let { actor.runScript(it) }
    }

    override fun start() {
        // The hooks keep this order: skin setup follows init, and onEnter queues the door script
        // before onStart adds the episode's own commands, so those commands come after the door
        // opens.
        onInit()
        setupSkin()
        onEnter()
        onStart()
    }

    override fun update(dt: Float) {
        elapsed += dt
        super.update(dt)
        // Standalone episodes never go back in; closing keeps the return from being queued twice.
        if (!standalone && !closing && command == null && commands.isEmpty()) goBackIn()
        // Milliseconds are truncated: a dt of 0.0166 s gives 16.
        val ms = (dt * 1000).toLong()
        onUpdate(ms)
        onTick(ms)
    }

    private fun goBackIn() {
        // closing is set before the door check, so without a door actor nothing is queued, and no
        // new attempt follows until prepareEnter.
        closing = true
        val door = landscape().doorController.actor() ?: return
        addCommand(go(Vector2(door.worldX, door.worldZ)))
        addCommand(DoorScript(false))
        addCommand(Hide())
    }

    /** Attaches a prop of the person's skeleton folder at a slot, its animation started at the time given. */
    fun attachProp(track: Int, slot: Int, name: String, skin: String?, time: Float, scale: Float,
                   offset: Vector2 = Vector2(), pivot: Vector2 = Vector2(), mix: Float = 0.2f) {
        // Attaching a name that is already attached replaces the earlier prop.
        detachProp(name)
        // The prop comes from the folder named after the actor.
        val prop = landscape().getContentFactory().createProp(actor.name, name)
        prop.scale = scale
        // X and Y are offset plus pivot: an offset of (10, 5) and a pivot of (2, -1) put the prop
        // at (12, 4) within the body.
        prop.worldX = offset.values[0] + pivot.values[0]
        prop.worldY = offset.values[1] + pivot.values[1]
        skin?.let { prop.spineObject.skeleton.setSkin(it) }
        // The clip named animation starts at the given time rather than at its beginning, and
        // blends in over mix seconds.
        prop.spineObject.setAnimation(track, "animation", false).apply {
            trackTime = time
            mixDuration = mix
        }
        body.addChild(prop)
        props[name] = prop
        propSlots[slot] = prop
    }

    fun detachProp(name: String) {
        val prop = props.remove(name) ?: return
        // Removes the prop's slot mapping, whatever slot it is under.
        propSlots.values.remove(prop)
        prop.dispose()
    }

    fun playPropAnimation(name: String, animation: String, timeScale: Float) {
        // An unknown name does nothing; the clip plays once on track 0.
        props[name]?.spineObject?.setAnimation(0, animation, false)?.setTimeScale(timeScale)
    }

    /** Comes out of the door (open) or goes back in, the door part and synced entries in step. */
    inner class DoorScript(private val open: Boolean) : Command() {
        override val commandName get() = if (open) "door(open)" else "door(close)"

        override fun start() {
            // synced is cleared so that only this door script's pair is copied.
            synced.clear()
            if (open) playOpen(true) else playWithDoor(getCloseAnimation(false))
        }

        override fun update2(dt: Float) {
            // Each frame the door follows the person's time, whatever time scale the door part was
            // given.
            synced.forEach { it.second.trackTime = it.first.trackTime }
            simpleStateUpdateWaitTrack(0, dt)
        }
    }

    /** Shows the prop attached at the slot, its animation looping, and goes on. */
    class HoldProp(private val slot: Int) : Command() {
        override val commandName get() = "holdProp($slot)"

        override fun start() {
            (owner as Humanoid).propSlots[slot]?.let {
                it.setVisible(true)
                it.spineObject.setAnimation(0, "animation", true)
            }
            finish()
        }
    }
}
