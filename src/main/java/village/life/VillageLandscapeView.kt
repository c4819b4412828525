/*
 * Builds the path graph from the layout resource at creation and again on each update, replacing
 * the whole graph.
 */
package village.life

import graph.NodeGraph
import q7.Vector2

/** The village's path nodes, read from the layout data ("id x z" a line). */
class VillageLandscapeView(private val landscape: VillageLandscape) {
    var graph = load()
        private set

    fun update() {
        graph = load()
    }

    private fun load() = NodeGraph(
        javaClass.getResource("/village/layout.txt")!!.readText().lines().filter { it.isNotBlank() }.associate {
            // A line with fewer than three fields or a non-number throws; a repeated id keeps the
            // node from its last line.
            val (id, x, z) = it.trim().split(Regex("\\s+"))
            id.toInt() to NodeGraph.Node(id.toInt(), Vector2(x.toFloat(), z.toFloat()))
        }
    )
}
