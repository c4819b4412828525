/*
 * Keeps fixed lists of entry clips, exit clips and tint slots; each getter returns the same array
 * object, so a change made by one caller shows to every other caller.
 */
package mood

/** The clips of coming out of the house and going back in, by mood, and the slots a winter tint colours. */
object MoodAnimations {
    private val entries = arrayOf("home_in/scene", "home_in/toon", "home_in", "home_in/happy", "home_in/sad", "home_in/pig2")
    private val exits = arrayOf("home_out/happy", "home_out/sad", "home_out/normal")
    private val tint = arrayOf("head", "body", "hands")

    fun entryAnimations() = entries
    fun exitAnimations() = exits
    fun tintSlots() = tint
}
