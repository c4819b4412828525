/*
 * Hides the owner's actor and ends the command; a Humanoid owner then hands its actor back.
 */
package command

import animal.command.Command
import character.Humanoid

/** Hides the actor; an episode then gives it back to its controller. */
class Hide : Command() {
    override val commandName = "hide"

    override fun start() {
        owner.actor.setVisible(false)
        // finish runs before onHide switches the actor's script.
        finish()
        (owner as? Humanoid)?.onHide()
    }
}
