/*
 * Plays a clip that moves the animal between depths and drives the actor from a bone instead of
 * the clip's root. start measures the height change between the start position and the end point
 * and derives zScale so that the bone's final height matches it. It hooks a pre-update that resets
 * the root bone and a post-update that cancels the bone's scale and offsets the root by the bone's
 * x. update2 places the actor from the last bone position until track 0 completes, optionally
 * turns the animal, then finishes, which clears both hooks.
 */
package animal.command

import i5.Direction
import q7.Vector2
import q7.Vector3
import rs.lib.mp.spine.SpineObject

class CommandZTransition(
    private val animName: String,
    private val boneName: String,
    private val z: Float,
    private val flip: Boolean
) : Command() {

    private var zScale: Float = 0f
    private var startPosition = Vector2()
    private var bonePosition = Vector2()
    /**
     * -1 makes the end point (0, z) instead of a path node's position.
     */
    private var node = -1

    override fun start() {
        owner.actor.setVisible(true)
        val track = checkNotNull(owner.playAnimation(0, animName, false))

        startPosition = owner.actor.worldPositionXZ
        val startPositionLocal = owner.toLocal(startPosition)

        val endPosition = if (node == -1) Vector2(0f, z) else owner.path.node(node).position
        val endPositionLocal = owner.toLocal(endPosition)

        val endBonePosition = owner.spine.getBonePosition(boneName, track.trackDuration)
        // A bone ending at height zero would make zScale divide by zero, so start fails early with
        // the bone position in the message.
        check(kotlin.math.abs(endBonePosition.values[1]) > 1e-6f) { "inspect the \"$boneName\" bone position: $endBonePosition" }

        val startY = owner.heightAt(startPositionLocal, owner.actor.worldZ).values[1]
        val endY = owner.heightAt(endPositionLocal, owner.actor.worldZ).values[1]

        // Heights 0 and 30, actor scale 2 and a bone end y of 10 give zScale 1.5.
        zScale = (endY - startY) / (owner.actor.scale * endBonePosition.values[1])
        check(!zScale.isInfinite() && !zScale.isNaN())

        owner.spine.onPreUpdate.add({ flipRoot(it) })
        owner.spine.onPostUpdate.add({ placeOnBone(it) })
    }

    private fun flipRoot(it: SpineObject) {
        checkNotNull(owner.spine.skeleton.findBone("root")).apply {
            scaleX = -1f
            scaleY = 1f
        }

        owner.spine.setBonePosition("root", Vector2())
    }

    private fun placeOnBone(it: SpineObject) {
        val bone = checkNotNull(owner.spine.skeleton.findBone(boneName))
        // boneScale undoes the bone's scale: a bone at scale 2 sets the root to -0.5 by 0.5.
        val boneScale = 1.0f / bone.scale

        bonePosition = Vector2(bone.worldX, bone.worldY)

        checkNotNull(owner.spine.skeleton.findBone("root")).apply {
            scaleX = -boneScale
            scaleY = boneScale
        }


        owner.spine.setBonePosition("root", bonePosition.onlyX().scale(boneScale))
    }

    override fun finish() {
        // Dispatching the pre-update once more resets the root bone before both hook lists are
        // cleared.
        owner.spine.onPreUpdate.dispatch(owner.spine)
        owner.spine.onPostUpdate.clear()
        owner.spine.onPreUpdate.clear()
        super.finish()
    }

    override val commandName: String
        get() = if (node == -1) {
            "zTransition($animName, bone=$boneName, z=$z, flip=$flip)"
        } else "zTransition($animName, bone=$boneName, node=$node, flip=$flip)"

    override fun update2(dt: Float) {
        val track = checkNotNull(owner.tracks[0])

        if (!track.isComplete) {
            val actor = owner.pathActor
            val relativePosition = bonePosition
                .scale(actor.scale)
                .plus(
                    Vector2(
                        Direction.facingSign(actor.direction).toFloat(),
                        1f
                    )
                )
                .scale(zScale)
            // The bone offset plus one unit toward the facing sign and one upward is scaled by
            // zScale; its x is added to the start x, its y becomes the height, and the start's
            // second component becomes the depth.
            val startWithOffset = Vector3(startPosition.values[0] + relativePosition.values[0], relativePosition.values[1], startPosition.values[1])
            val pathPosition = owner.vector3ToVector2(startWithOffset)

            owner.actor.worldPosition = owner.vector2ToVector3(pathPosition)
        } else {
            if (flip) {
                owner.setDirection(Direction.facingToDirection(owner.facing))
                owner.clearAnimations()
                owner.velocity.values[0] = 0f
                owner.velocity.values[1] = 0f
                owner.velocity.values[2] = 0f
                // Velocity is zeroed, then x is set to baseSpeed over maxSpeed along the facing,
                // so 3 over 6 with facing sign -1 gives -0.5.
                owner.velocity.values[0] = owner.baseSpeed * Direction.facingSign(owner.facing) / owner.maxSpeed
            }
            finish()
        }
    }
}
