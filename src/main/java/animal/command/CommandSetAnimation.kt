/*
 * Sets the named clip looping on the first track and ends in start, without waiting for the clip.
 */
package animal.command

/** Sets a looping clip (or a group's move clip) on track 0 and goes on at once. */
class CommandSetAnimation(private val name: String) : Command() {
    override val commandName get() = "setAnimation($name)"

    override fun start() {
        owner.setAnimation(owner.trackNames[0], name, true)
        finish()
    }
}
