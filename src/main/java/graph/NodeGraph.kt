/*
 * Holds path nodes by id and a route through them, which by default is every id in ascending
 * order; clamp projects a point onto each route segment in turn and keeps the closest projection.
 */
package graph

import q7.Vector2

/** The village's path nodes by id, and a route through some of them in order. */
class NodeGraph(private val nodes: Map<Int, Node>, private val route: List<Int> = nodes.keys.sorted()) {
    class Node(val id: Int, val position: Vector2)

    /**
     * A missing id throws IllegalStateException.
     */
    fun node(id: Int) = nodes[id] ?: error("No node $id")

    /**
     * The new graph shares the node map; only the route differs.
     */
    fun routeFor(ids: List<Int>) = NodeGraph(nodes, ids)

    /** The point of the route nearest to p. */
    fun clamp(p: Vector2): Vector2 {
        /**
         * A one-node route has no segments and returns that node's position; an empty route throws
         * here.
         */
        var best = node(route[0]).position
        var bestDistance = Float.MAX_VALUE
        for ((a, b) in route.map { node(it).position }.zipWithNext()) {
            val ab = b.minus(a)
            val ap = p.minus(a)
            val length2 = ab.values[0] * ab.values[0] + ab.values[1] * ab.values[1]
            // Example: a=(0,0), b=(10,0) and p=(4,3) give t 0.4 and q (4,0); a zero-length segment
            // uses t 0.
            val t = if (length2 == 0f) 0f else ((ap.values[0] * ab.values[0] + ap.values[1] * ab.values[1]) / length2).coerceIn(0f, 1f)
            val q = a.plus(ab.scale(t))
            val d = p.minus(q).let { it.values[0] * it.values[0] + it.values[1] * it.values[1] }
            if (d < bestDistance) {
                bestDistance = d
                best = q
            }
        }
        return best
    }
}
