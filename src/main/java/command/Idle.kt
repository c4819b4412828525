/*
 * Plays idle looping on track 0 and ends when the track-waiting helper says so.
 */
package command

import animal.command.Command

/** Stands on the idle clip until it has played once. */
class Idle : Command() {
    override val commandName = "idle"

    override fun start() {
        owner.playAnimation(0, "idle", true)
    }

    override fun update2(dt: Float) = simpleStateUpdateWaitTrack(0, dt)
}
