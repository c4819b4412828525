/*
 * Program-wide switches, all off by default, that any code may flip.
 */
package util

object DebugFlags {
    var enabled = false
    var testMode = false
    var showSnowman = false
}
