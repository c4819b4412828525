/*
 * Holds a helper that maps a value onto 0..1; normalize(15, 10, 20) is 0.5.
 */
package math

object MathUtil {
    /** Where v lies between a and b, clamped to 0..1. */
    fun normalize(v: Float, a: Float, b: Float) = ((v - a) / (b - a)).coerceIn(0f, 1f)
}
