/*
 * Sets the owner's flipped flag and ends at once; CommandMove leaves facing unchanged while it is
 * set.
 */
package animal.command

/** Turns walking backwards on or off: while on, moves keep the facing. */
class CommandFlip(private val flip: Boolean) : Command() {
    override val commandName get() = "flip($flip)"

    override fun start() {
        owner.flipped = flip
        finish()
    }
}
