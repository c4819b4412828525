/*
 * Gives a scripted actor a command vocabulary on top of Walkable: small commands (go, goTo, after,
 * Then) that scripts push or queue, a numeric behavior state, and a reset that starts each script
 * from an empty queue. queueActivity composes these into a whole trip: get somewhere, play a clip
 * group, run an action and come back. pushCommand inserts at pushAt, which Animal.update sets to 0
 * whenever a command starts, so pushes made while one command runs keep their order ahead of the
 * queue. Episodes take over the actor through runSubScript.
 */
package village.animal

import actor.SpineActor
import animal.command.Command
import animal.command.CommandGo
import animal.command.CommandMove
import animal.command.CommandPlayAnimation
import animal.command.CommandSetAnimation
import character.Humanoid
import command.Wait
import q7.Vector2
import s7.Callback
import village.life.Walkable

/** An animal driven by a script: its behavior state, pushed commands and activities. */
open class ScriptAnimal(actor: SpineActor) : Walkable(actor) {

    /**
     * Holds only the state number: enter records it and currentState reads it back.
     */
    class Behavior {
        private var state = 0

        fun enter(animal: ScriptAnimal, state: Int) {
            this.state = state
        }

        fun currentState() = state
    }

    val behavior = Behavior()

    /** Runs before what was queued; commands pushed in a row run in the order pushed. */
    fun pushCommand(c: Command) {
        // pushAt is 0 after a command starts, so two pushes land at indexes 0 and 1: ahead of
        // everything queued, in push order.
        commands.add(pushAt++, c)
    }

    /**
     * Pushed, so the callback runs before anything already queued.
     */
    fun runThen(callback: Callback) = pushCommand(Then(callback))

    /** Moves onto the target's depth, then calls back. */
    fun requestTarget(z: Float, action: (Callback) -> Unit) {
        // The move target is path-local (relative to node 0), keeps the current x and snaps;
        // runThen is pushed after it, so the callback runs right after the move.
        pushCommand(CommandMove(0, Vector2(actor.worldX, z).minus(path.node(0).position)).apply { setSnap(true) })
        runThen(callback(action))
    }

    inner class MoveToLevel(facing: Int) : MoveTo(facing)

    /** Runs the callback, then waits until it is complete. */
    inner class Then(private val callback: Callback) : Command() {
        override val commandName = "then"

        override fun start() = callback.onRun()

        override fun update2(dt: Float) {
            // The callbacks made by callback() call complete() as soon as their action returns, so
            // a Then built from one can finish on its first update.
            if (callback.isComplete) finish()
        }
    }

    /** Hands the actor to an episode; the episode gives it back when it hides. */
    fun runSubScript(sub: Humanoid) {
        // The parent link is set before the actor switches scripts.
        sub.parentScript = this
        actor.runScript(sub)
    }

    /** The routine: standing idle, in view. */
    open fun start() {
        // Clears the queue first, so whatever the script was doing is dropped before the idle loop
        // starts on track 0.
        reset()
        actor.setVisible(true)
        playAnimation(0, "idle", true)
    }

    protected fun reset() {
        commands.clear()
        command = null
        // A fresh scene list holds only this animal, so a barrier no longer waits for any other.
        animalsInScene = mutableListOf(this)
    }

    protected fun go(p: Vector2) = CommandGo(p).apply { setStop(true) }

    protected fun goTo(node: Int) = go(path.node(node).position)

    protected fun after(action: () -> Unit) = Then(callback { action() })

    /**
     * Milliseconds to whole seconds, truncated: 2500 gives 2 and 999 gives 0.
     */
    protected fun seconds(duration: Long) = (duration / 1000).toInt()

    private fun callback(action: (Callback) -> Unit) = object : Callback() {
        override fun onRun() {
            action(this)
            complete()
        }
    }

    protected fun queueActivity(node: Int, group: String, count: Int = 1, seconds: Int = 0, action: () -> Unit = {}) =
        queueActivity(listOf(goTo(node)), group, count, seconds, action = action)

    /**
     * Clears the queue and queues an activity: the lead (getting there), the group's start clip, its loop clip
     * count times and then looping for the seconds given, the action, the end clip, the tail and the way back.
     */
    protected fun queueActivity(lead: List<Command>, group: String, count: Int, seconds: Int = 0,
                                tail: List<Command> = emptyList(), action: () -> Unit = {}) {
        // Home is read before reset, so the way back leads to where the animal stood when the
        // activity was queued, not to where it stands later.
        val home = actor.worldPositionXZ
        reset()
        lead.forEach { addCommand(it) }
        addCommand(CommandPlayAnimation("$group/start"))
        // Worked case with group "dig", count 2 and seconds 5: the lead, dig/start, dig/loop
        // twice, dig/loop set to repeat, a wait of 5, the action, dig/end, the tail, home.
        repeat(count) { addCommand(CommandPlayAnimation("$group/loop")) }
        // seconds 0 skips the open-ended looping and goes straight from the counted loops to the
        // action.
        if (seconds > 0) {
            addCommand(CommandSetAnimation("$group/loop"))
            addCommand(Wait(seconds))
        }
        addCommand(after(action))
        addCommand(CommandPlayAnimation("$group/end"))
        tail.forEach { addCommand(it) }
        addCommand(go(home))
    }
}
