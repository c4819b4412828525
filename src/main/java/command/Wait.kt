/*
 * Counts seconds down on each update until moveAndCheck sees none left; Wait(2) at 30 updates a
 * second ends on the 60th.
 */
package command

import animal.command.Command

/** Goes on at the current speed until the seconds are up. */
class Wait(private val seconds: Int) : Command() {
    private var left = seconds.toFloat()

    override val commandName get() = "wait($seconds)"

    override fun update2(dt: Float) {
        left -= dt
        moveAndCheck(dt) { left <= 0f }
    }
}
