// Stand-in for the platform's vectors (obfuscated package q7).
package q7

class Vector2(x: Float = 0f, y: Float = 0f) {
    val values = floatArrayOf(x, y)

    fun plus(v: Vector2) = Vector2(values[0] + v.values[0], values[1] + v.values[1])
    fun minus(v: Vector2) = Vector2(values[0] - v.values[0], values[1] - v.values[1])
    fun scale(s: Float) = Vector2(values[0] * s, values[1] * s)
    fun onlyX() = Vector2(values[0], 0f)
    override fun toString() = "(${values[0]}, ${values[1]})"
}

class Vector3(x: Float = 0f, y: Float = 0f, z: Float = 0f) {
    val values = floatArrayOf(x, y, z)
}
