/*
 * Holds a colour as four float channels: red, green, blue and alpha.
 */
package math

data class Rgba(val r: Float, val g: Float, val b: Float, val a: Float)
