/*
 * Brings a walking animal to rest by playing the first stop clip the animation set offers, then
 * moving until track 0 completes. With snapToTarget, update2 also pulls the actor toward targetX
 * each frame with damping driven by the stop track's progress. Once the actor crosses targetX or
 * stops within a unit of it, it is snapped exactly onto targetX with zero velocity. An easing
 * value, when given, shortens the stop clip and queues a looping copy behind it.
 */
package animal.command

import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sin

class CommandStopMove(
    private val snapToTarget: Boolean,
    private val targetX: Float,
    private val easing: Float = Float.NaN,
) : Command() {
    private lateinit var trackStop: SpineTrackEntry
    override val commandName = "stopMove"
    private var mixDuration = 0.25f

    constructor() : this(false, 0f)

    /**
     * Candidates are tried in this order, so for "walk": walk/stop, walk/end, walk/walk_stop,
     * walk/walk_finish.
     */
    private fun stopAnimationNames(): Array<String> {
        val current = owner.currentAnimation
        return arrayOf(
            "$current/stop",
            "$current/end",
            "$current/${current}_stop",
            "$current/${current}_finish"
        )
    }


    private fun checkStopped(): Boolean {
        val track = owner.tracks[0]
        // A missing track counts as stopped.
        var stopped = track?.isComplete != false

        if (track != null && stopped && snapToTarget) {
            // With snapping, a completed track still waits until the actor is within 1 unit of
            // targetX.
            stopped = abs(owner.actor.worldX - targetX) < 1f
        }

        if (stopped && snapToTarget) {
            owner.actor.worldX = targetX
            val velocity = owner.velocity
            velocity.values[0] = 0f
            velocity.values[1] = 0f
            velocity.values[2] = 0f
        }
        return stopped
    }

    override fun update2(dt: Float) {
        // The side of targetX is sampled before the move, so a crossing can be detected after
        // damping.
        val sign = kotlin.math.sign(owner.actor.worldX - targetX)
        moveAndCheck(dt) { checkStopped() }
        // The damping needs the stop track; without one, checkStopped alone snaps onto targetX.
        if (snapToTarget && ::trackStop.isInitialized) {
            val cv = (trackStop.trackTime / trackStop.trackDuration) % 1f
            // cv is the stop track's progress within one cycle, so damping grows with it: cv 0
            // leaves the position unchanged, while cv 0.5 with dt 0.1 gives exp(-0.15), about
            // 0.86.
            val s = exp(-dt * (6f * cv * cv))
            owner.actor.worldX = targetX + (owner.actor.worldX - targetX) * s
            owner.velocity.values[0] = owner.velocity.values[0] * s
            val actorDir = kotlin.math.sign(owner.actor.worldX - targetX)
            if (sign != actorDir) {
                owner.actor.worldX = targetX
                val velocity = owner.velocity
                velocity.values[0] = 0f
                velocity.values[1] = 0f
                velocity.values[2] = 0f
            }
        }
    }

    override fun start() {
        for (animName in stopAnimationNames()) {

            if (owner.spine.state.hasAnimation(animName)) {

                if (!easing.isNaN()) {
                    trackStop = checkNotNull(owner.playAnimation(0, animName, false, false))

                    val alpha = 1f - easing * easing * 2f
                    // easing 0.5 gives alpha 0.5; asin is 0.5236, a third of that is 0.1745, its
                    // sine is 0.1736, so the clip keeps about 0.33 of its length.
                    val stopFactor = 0.5f - sin(asin(alpha) / 3f)

                    trackStop.trackDuration = trackStop.trackDuration * stopFactor

                    val loop = owner.playAnimation(0, animName, false, true)
                    loop?.let {
                        it.mixDuration = mixDuration
                        // The looping copy starts at its end time and blends in over mixDuration.
                        it.trackTime = it.trackDuration
                    }
                } else {
                    owner.setAnimation(owner.trackNames[0], animName, false)
                    trackStop = checkNotNull(owner.tracks[0])
                }

                if (owner.currentAnimation == "run")
                    owner.resetRunSpeed()
                return
            }
        }
        // If no candidate exists, this is only logged and trackStop stays unset; update2 then skips
        // the damping.
        severe("${owner.actor.name} CommandStopMove.set() Can't find animation to stop walking")
    }
}
