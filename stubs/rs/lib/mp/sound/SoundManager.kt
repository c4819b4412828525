// Stand-in for the sound device: prints what it would play.
package rs.lib.mp.sound

class SoundManager {
    fun play(name: String) = println("sound: $name")
}
