/*
 * Runs one actor's commands and movement: update takes commands one at a time from the queue,
 * makes this animal their owner and updates the running one each tick until it ends or a
 * CommandDone is queued. Commands move the actor through moveBy and choose clips through
 * playAnimation, which keeps currentAnimation and maxSpeed in step with the move clip on track 0,
 * and currentSpeed reads that state back for movement. The conversions at the end map world points
 * to the path plane and path-local points.
 */
package village.life

import actor.SpineActor
import animal.command.Command
import animal.command.CommandDone
import animal.command.spine
import graph.NodeGraph
import q7.Vector2
import q7.Vector3
import rs.core.log
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The command owner of one actor: its command queue, movement, path and animation tracks.
 * Facing 1 is toward -x, 2 toward +x; speeds are in units per second.
 */
open class Animal(val actor: SpineActor) {
    enum class Inertia { NO_INERTIA, INERTIA }

    val commands = ArrayList<Command>()
    /**
     * The running command; null while nothing runs, which is what lets update start the next one.
     */
    protected var command: Command? = null
    /** Where the next pushed command goes; reset when a command starts. */
    protected var pushAt = 0
    val animalClass get() = command?.type
    /**
     * The animals a barrier waits for; by default only this one.
     */
    var animalsInScene: MutableList<Animal> = mutableListOf(this)

    var facing = 2
        set(value) {
            field = value
            // Also turns the actor, so facing and actor.direction agree; setDirection turns the
            // actor alone and leaves facing as it was.
            actor.direction = value
        }
    /** While flipped, moves keep the facing (walking backwards). */
    var flipped = false
    /** The locomotion group ("walk", "run") whose move clip makes the animal go. */
    var currentAnimation = "walk"
    var maxSpeed = 60f
    var baseSpeed = 6f
    /**
     * The speed for move clips and what resetRunSpeed restores; setWalkSpeed sets maxSpeed along
     * with it.
     */
    private var walkSpeed = 60f
    private var runSpeedFactor = 2f
    private var inertia = Inertia.INERTIA
    /** Movement over maxSpeed. */
    val velocity = Vector3()
    var path: NodeGraph = landscape().getViewModel()
    val tracks get() = spine.state.tracks
    /**
     * The last clip playAnimation set on each of eight tracks, "" once cleared.
     */
    val trackNames = Array(8) { "" }
    val currentPosition get() = actor.worldPositionXZ
    val pathActor get() = actor

    /** Full speed on the move clip, one unit a second while another clip of the group (a stop) plays. */
    val currentSpeed: Float
        get() {
            // Trace with currentAnimation "walk": walk/0 gives maxSpeed (60 by default), walk/stop
            // still playing gives 1, walk/stop complete gives 0, idle gives 0; the move-clip check
            // comes before the completeness check.
            val entry = tracks[0] ?: return 0f
            val name = entry.animationName ?: return 0f
            return when {
                name == moveClip(currentAnimation) -> maxSpeed
                entry.isComplete -> 0f
                name.startsWith("$currentAnimation/") -> 1f
                else -> 0f
            }
        }

    fun landscape() = (actor.world as VillageLandscape).part

    fun addCommand(c: Command) {
        commands.add(c)
    }

    /** Drops the running command (a barrier it waits in); what is queued goes on. */
    fun clearCommands() {
        command = null
    }

    /** Ends what runs when a CommandDone is queued, starts what is next, then updates the running command. */
    open fun update(dt: Float) {
        while (true) {
            // Any CommandDone in the queue, not only its head, is removed and ends the running
            // command.
            commands.firstOrNull { it is CommandDone }?.let {
                commands.remove(it)
                command = null
            }
            // The loop goes on only while no command runs, so several commands can start in one
            // call if each leaves command null.
            if (command != null || commands.isEmpty()) break
            val next = commands.removeAt(0)
            command = next
            next.owner = this
            // A freshly started command's pushes go to the front of the queue again.
            pushAt = 0
            log("${actor.name}: ${next.commandName}")
            next.start()
        }
        // Only the running command is updated, once per call.
        command?.update2(dt)
    }

    fun moveBy(v: Vector2, speed: Float, dt: Float) {
        // v is a velocity: (60, 0) over dt 0.5 moves the actor 30 in x.
        actor.worldX += v.values[0] * dt
        actor.worldZ += v.values[1] * dt
        // velocity keeps the fraction of speed: (60, 0) at speed 60 gives x 1; its height
        // component is not touched.
        velocity.values[0] = v.values[0] / speed
        velocity.values[2] = v.values[1] / speed
    }

    fun setDirection(direction: Int) {
        actor.direction = direction
    }

    fun setInertia(value: Inertia) {
        inertia = value
    }

    fun setWalkSpeed(value: Float) {
        walkSpeed = value
        maxSpeed = value
    }

    fun setRunSpeedFactor(value: Float) {
        runSpeedFactor = value
    }

    fun setSlowWalkSpeed(value: Float) {
        baseSpeed = value
    }

    fun resetRunSpeed() {
        maxSpeed = walkSpeed
    }

    /**
     * "walk" gives "walk/0" when the skeleton has it, else "walk/walk".
     */
    fun moveClip(group: String) = if (spine.state.hasAnimation("$group/0")) "$group/0" else "$group/$group"

    fun animationDuration(name: String) = spine.state.duration(name)

    /**
     * Plays a clip, or the move clip of a group given by its bare name (looping); add queues it after the
     * current entry. Null when the skeleton has no such animation.
     */
    fun playAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false): SpineTrackEntry? {
        // A name that is no animation is read as a group: its move clip is played and always
        // loops.
        val group = !spine.state.hasAnimation(name)
        val clip = if (group) moveClip(name) else name
        if (!spine.state.hasAnimation(clip)) {
            severe("${actor.name}: no animation $name")
            return null
        }
        val entry = spine.setAnimation(track, clip, loop || group, add)
        entry.setTimeScale(getAnimationSpeed(track, clip))
        trackNames[track] = clip
        val clipGroup = clip.substringBefore('/')
        // Only a move clip on track 0 changes locomotion: run gives walkSpeed times runSpeedFactor
        // (60 times 2 is 120 by default), any other group walkSpeed; idle is no move clip and
        // changes neither.
        if (track == 0 && clip == moveClip(clipGroup)) {
            currentAnimation = clipGroup
            maxSpeed = if (clipGroup == "run") walkSpeed * runSpeedFactor else walkSpeed
        }
        return entry
    }

    /** Plays next on track 0 after the transition clips from cur, mixed over the transition duration. */
    fun setAnimation(cur: String, next: String, loop: Boolean) {
        val chain = getTransitionAnims(cur, next).orEmpty()
        // The first transition clip replaces the track and the rest queue after it; next is queued
        // when there were transitions, and only its entry gets the mix duration.
        chain.forEachIndexed { i, a -> playAnimation(0, a, false, i > 0) }
        playAnimation(0, next, loop, chain.isNotEmpty())?.mixDuration = getTransitionDuration(cur, next)
    }

    open fun getTransitionAnims(cur: String, next: String): Array<String>? = null

    open fun getTransitionDuration(cur: String, next: String) = 0.2f

    open fun getAnimationSpeed(track: Int, name: String) = 1f

    fun clearTrack(track: Int) {
        spine.state.clearTrack(track)
        // Keeps trackNames in step with the cleared track.
        trackNames[track] = ""
    }

    fun setTrackMix(track: Int, mix: Float) {
        tracks[track]?.mixDuration = mix
    }

    fun clearAnimations() = tracks.indices.forEach { clearTrack(it) }

    /** Path-local point: relative to node 0. */
    fun toLocal(p: Vector2) = p.minus(path.node(0).position)

    /** The ground is a plane leaning back, so a local point's height is its depth. */
    fun heightAt(local: Vector2, z: Float) = Vector2(local.values[0], local.values[1])

    /** World (x, height, depth) to the path plane (x, depth raised by height), and back onto the ground. */
    fun vector3ToVector2(v: Vector3) = Vector2(v.values[0], v.values[2] + v.values[1])

    fun vector2ToVector3(v: Vector2) = Vector3(v.values[0], 0f, v.values[1])
}
