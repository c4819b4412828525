/*
 * Numbers in 0 until bound from a seeded generator; bound must be positive.
 */
package util

import kotlin.random.Random

/** A seeded random sequence: the same seed gives the same numbers. */
class RandomSequence(seed: Int) {
    private val random = Random(seed)

    fun next(bound: Int) = random.nextInt(bound)
}
