/*
 * Plays the named clip once on the first track and ends through the helper that waits on track 0.
 */
package animal.command

/** Plays a clip on track 0 (after its transitions) and waits until it completes. */
class CommandPlayAnimation(private val name: String) : Command() {
    override val commandName get() = "playAnimation($name)"

    override fun start() = owner.setAnimation(owner.trackNames[0], name, false)

    override fun update2(dt: Float) = simpleStateUpdateWaitTrack(0, dt)
}
