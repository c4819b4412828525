/*
 * Makes a script animal a ScriptedTarget: visitors ask pick for the facing to arrive with and the
 * x to stand at, always stop there and never wait for a cycle to end. It counts as active only
 * while its actor is visible and not disposed, and its depth on a path is its own position clamped
 * onto that path.
 */
package village.animal

import actor.SpineActor
import animal.command.Command
import animal.command.CommandGo
import graph.NodeGraph
import i5.Direction
import q7.Vector2
import village.life.Animal
import village.life.AnimalTarget
import village.life.ScriptedTarget

/** A script animal that others visit: they stand REACH units before it, facing it. */
open class TargetScriptAnimal(actor: SpineActor, private val targetId: Int, private val branches: List<AnimalTarget.Branch>) :
    ScriptAnimal(actor), ScriptedTarget {

    override fun id() = targetId

    override fun branches() = branches

    override fun isActive() = actor.isVisible && !actor.isDisposed

    override fun z() = actor.worldZ

    /**
     * Takes the depth component of the target's position clamped onto the given path.
     */
    override fun zFor(path: NodeGraph) = path.clamp(actor.worldPositionXZ).values[1]

    override fun shouldStop() = true

    override fun shouldWaitCycle() = false

    override fun pick(animal: Animal): Pair<Int, Float> {
        // Worked case: target at x 300, visitor at x 500; the difference is negative, the facing
        // is 1, and the visitor stands at 340, as the visit test expects.
        val facing = Direction.toFacing(actor.worldX - animal.actor.worldX)
        return Pair(facing, actor.worldX - Direction.facingSign(facing) * REACH)
    }

    /** Takes the visitor to the side from which it faces the target with the given facing. */
    fun moveToTarget(facing: Int): Command =
        CommandGo(Vector2(actor.worldX - Direction.facingSign(facing) * REACH, actor.worldZ)).apply { setStop(true) }

    override fun toString() = actor.name

    companion object {
        const val REACH = 40f
    }
}
