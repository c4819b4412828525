/*
 * Lets an episode ask its controller for the default skin name.
 */
package app.grandpa

/** What a grandpa episode asks of the controller it runs for. */
interface ScreenController {
    fun defaultSkin(): String
}
