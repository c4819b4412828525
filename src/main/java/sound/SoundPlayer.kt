/*
 * Plays named sounds on the device only while play is on and until dispose; the factory makes a
 * new player with play on.
 */
package sound

import rs.lib.mp.sound.SoundManager

/** Plays sounds through the device while play is on. */
class SoundPlayer(private val device: SoundManager) {
    private var play = true
    private var disposed = false

    fun setPlay(value: Boolean) {
        play = value
    }

    fun play(name: String) {
        if (play && !disposed) device.play(name)
    }

    fun dispose() {
        disposed = true
    }
}

object SoundPlayerFactory {
    fun create(device: SoundManager) = SoundPlayer(device)
}
