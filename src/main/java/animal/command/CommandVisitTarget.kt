/*
 * Sends a ScriptAnimal to an AnimalTarget and hands over to the target's scripted behavior on
 * arrival. start pushes walk, an optional turn-around and go commands onto the owner, registers a
 * callback to run after them, and finishes at once. The callback then acts only for an active
 * ScriptedTarget that matches the behavior's current state. It requests the target and picks one
 * branch that accepts the arrival facing.
 */
package animal.command

import i5.Direction
import q5.Picker
import q7.Vector2
import s7.Callback
import village.animal.ScriptAnimal
import village.animal.TargetScriptAnimal
import village.life.Animal
import village.life.AnimalTarget
import village.life.ScriptedTarget

class CommandVisitTarget(
    private val target: AnimalTarget
) : Command() {

    override val commandName: String
        get() = "Visit target $target"


    private fun startVisit(animal: ScriptAnimal) {
        animal.setInertia(Animal.Inertia.NO_INERTIA)
        val (targetFacing, targetX) = target.pick(animal)

        val z = target.zFor(animal.path)

        animal.pushCommand(CommandSetAnimation("walk"))
        if (targetFacing != animal.facing) {
            // To face the other way, the animal first walks to 100 units past the target in its
            // current facing, then changes level toward the target facing.
            animal.pushCommand(CommandGo(Vector2(Direction.facingSign(animal.facing) * 100f + targetX, z)))
            animal.pushCommand(animal.MoveToLevel(targetFacing))
        }

        val go = CommandGo(Vector2(targetX, z))
        go.setStop(target.shouldStop())
        go.setWaitCycle(target.shouldWaitCycle())

        animal.pushCommand(go)

        animal.runThen(object : Callback() {
            override fun onRun() {
                visitTarget()
                complete()
            }
        })
    }

    private fun pickTargetVisit(animal: ScriptAnimal, command: CommandVisitTarget, facing: Int, callback: Callback) {
        animal.setDirection(animal.actor.direction)

        val branches = command.target.branches()
        val candidates = ArrayList<AnimalTarget.Branch>()

        for (branch in branches) {
            if (branch.accepts(facing)) candidates.add(branch)
        }
        // With no accepting branch nothing happens; value 3 enters behavior state 3, and any other
        // value unequal to the facing queues the target's move toward it.
        val branch = Picker.pickOne(candidates.toTypedArray()) ?: return

        if (branch.value == 3) {
            animal.behavior.enter(animal, 3)
        }
        else if (branch.value != animal.facing) {
            animal.pushCommand((command.target as TargetScriptAnimal).moveToTarget(branch.value))
        }
    }

    private fun visitTarget() {
        val animal = owner as ScriptAnimal
        if (target !is ScriptedTarget) return
        if (!target.isActive()) return
        // The target's id must equal the behavior's current state, or check throws
        // IllegalStateException.
        check(target.id() == animal.behavior.currentState())

        val facing = animal.facing
        animal.requestTarget(target.z()) { callback -> pickTargetVisit(animal, this, facing, callback) }
    }

    override fun start() {
        // The owner must be a ScriptAnimal, or this cast throws ClassCastException.
        val animal = owner as ScriptAnimal
        startVisit(animal)
        finish()
    }
}
