/*
 * Defines what a visited target offers: where to stand, its depth on a path, stop and wait-cycle
 * choices, the branches it accepts and an id.
 */
package village.life

import graph.NodeGraph

/** Something an animal visits with CommandVisitTarget. */
interface AnimalTarget {
    /** A way to take the target: a facing (1, 2), or 3 for the behavior state 3, accepted from any facing. */
    class Branch(val value: Int) {
        /**
         * Branch(3) accepts facings 1 and 2 alike; Branch(2) accepts only 2.
         */
        fun accepts(facing: Int) = value == facing || value == 3
    }

    /** The facing to arrive with and the x to stand at. */
    fun pick(animal: Animal): Pair<Int, Float>
    fun zFor(path: NodeGraph): Float
    fun shouldStop(): Boolean
    fun shouldWaitCycle(): Boolean
    fun branches(): List<Branch>
    fun id(): Int
}
