/*
 * Base for queued animal actions: a command is bound to an owner, gets start and then update2 per
 * frame, and ends by queuing a CommandDone on that owner.
 */
package animal.command

import i5.Direction
import q7.Vector2
import village.life.Animal
import kotlin.reflect.KClass

abstract class Command {

    lateinit var owner: Animal
    var type: KClass<out Command> = this::class

    open fun start() {}
    open fun update2(dt: Float) {}
    abstract val commandName: String

    protected open fun finish() {
        owner.addCommand(CommandDone())
    }

    protected fun moveAndCheck(dt: Float, predicate: () -> Boolean) {
        val dir = Direction.facingSign(owner.facing)

        val currentSpeed = owner.currentSpeed
        // A near-zero current speed passes a fixed 6 instead of maxSpeed as the base speed to
        // moveBy.
        val baseSpeed = if (currentSpeed > 1.0e-8f) owner.maxSpeed else 6f

        owner.moveBy(Vector2(currentSpeed * dir, 0f), baseSpeed, dt)

        if (predicate()) finish()
    }

    protected fun simpleStateUpdateWaitTrack(trackNo: Int, dt: Float, onFinish: () -> Unit = {}) {
        val checker = { tn: Int, f: () -> Unit ->
            val track = owner.tracks[tn]
            if (track == null || track.isComplete || track.animationName == null) {
                f()
                true
            } else false
        }

        moveAndCheck(dt) { checker(trackNo, onFinish) }
    }
}
