/*
 * Sends the horse along one of seven node loops, each beginning and ending at node 3, with one
 * move command per node.
 */
package horse

import actor.SpineActor
import animal.command.CommandGo
import animal.command.CommandSetAnimation
import village.animal.ScriptAnimal

/** The horse walks its routes, pulling the cart or not, and stops where it began. */
class ScriptHorseController(actor: SpineActor) : ScriptAnimal(actor) {
    /** Path node ids; 2 and 3 are the summer cart routes, 4 and 5 the winter ones. */
    private val routes = listOf(
        listOf(3, 4, 8, 3), listOf(3, 2, 0, 3), listOf(3, 17, 31, 3), listOf(3, 30, 41, 3),
        listOf(3, 24, 5, 3), listOf(3, 22, 21, 3), listOf(3, 6, 38, 3)
    )

    fun startRoute(index: Int, cart: Boolean) {
        // reset runs before the new route's commands are queued.
        reset()
        addCommand(CommandSetAnimation(if (cart) "cart" else "walk"))
        val route = routes[index]
        // Only the last node's command has stop set, so the horse walks on through the
        // intermediate nodes.
        route.forEachIndexed { i, node -> addCommand(CommandGo(path.node(node).position).apply { setStop(i == route.lastIndex) }) }
    }
}
