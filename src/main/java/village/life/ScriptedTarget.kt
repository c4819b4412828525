/*
 * A target that also reports whether it is active and its own depth.
 */
package village.life

interface ScriptedTarget : AnimalTarget {
    fun isActive(): Boolean
    fun z(): Float
}
