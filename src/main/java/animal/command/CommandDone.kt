/*
 * Declares a command named done that overrides no behaviour of its own.
 */
package animal.command

/** Marks that the running command has finished; the owner's next update ends it and starts the next. */
class CommandDone : Command() {
    override val commandName = "done"
}
