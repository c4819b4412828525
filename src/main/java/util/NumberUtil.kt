/*
 * Sign of a float as an Int: 2.5 gives 1, -0.1 gives -1, and both 0 and NaN give 0.
 */
package util

object NumberUtil {
    fun sign(v: Float) = if (v > 0f) 1 else if (v < 0f) -1 else 0
}
