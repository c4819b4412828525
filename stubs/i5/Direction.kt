// Stand-in for the platform's direction helpers (obfuscated package i5): facing 1 is toward -x, 2 toward +x.
package i5

object Direction {
    fun facingSign(facing: Int) = if (facing == 1) -1 else 1

    fun toFacing(d: Float) = if (d < 0f) 1 else 2

    fun facingToDirection(facing: Int) = facing
}
