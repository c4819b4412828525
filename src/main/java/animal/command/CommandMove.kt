/*
 * Walks the owner toward a path node plus an offset, recomputing the target on every update, so a
 * new destination takes effect mid-walk. start turns the owner toward the target and sets the move
 * clip; update2 steps at currentSpeed until a single step would reach the target.
 */
package animal.command

import i5.Direction
import q7.Vector2
import kotlin.math.hypot

/** Walks on the group's move clip to a path node plus an offset; snap or exact lands on it. */
class CommandMove(private val nodeIndex: Int, private var destination: Vector2) : Command() {
    enum class MoveType { MOVE_OFFSET }

    private var snap = false
    private var exact = false

    constructor(nodeIndex: Int, type: MoveType) : this(nodeIndex, Vector2())

    override val commandName get() = "move($nodeIndex, $destination, snap=$snap, exact=$exact)"

    /**
     * Vector values are X, then Z.
     */
    private fun target() = owner.path.node(nodeIndex).position.plus(destination)

    override fun start() {
        val dx = target().values[0] - owner.actor.worldX
        // While flipped, or when the target has the same X, facing is left alone.
        if (!owner.flipped && dx != 0f) owner.facing = Direction.toFacing(dx)
        val clip = owner.moveClip(owner.currentAnimation)
        if (owner.trackNames[0] != clip) owner.setAnimation(owner.trackNames[0], clip, true)
    }

    override fun update2(dt: Float) {
        val d = target().minus(owner.currentPosition)
        val distance = hypot(d.values[0], d.values[1])
        val speed = owner.currentSpeed
        // Example: speed 60 and dt 1/30 give a 2-unit step, so a distance of 1.5 ends the move on
        // this frame.
        if (distance <= speed * dt || distance < 1e-3f) {
            // Without snap or exact, the owner stays where it is, up to one step short of the
            // target.
            if (snap || exact) {
                owner.actor.worldX = target().values[0]
                owner.actor.worldZ = target().values[1]
            }
            finish()
        } else {
            // The direction to the target is scaled to length speed.
            owner.moveBy(d.scale(speed / distance), owner.maxSpeed, dt)
        }
    }

    fun setSnap(value: Boolean) {
        snap = value
    }

    fun setExact(value: Boolean) {
        exact = value
    }

    fun setDestination(value: Vector2) {
        destination = value
    }
}
