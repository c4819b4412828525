/*
 * Keeps the owner moving until every listed track is finished or empty and, with waitCycle, until
 * track 0's current loop plays out. It then clears the listed tracks unless stopNow is set.
 */
package animal.command

class CommandWaitTracks(
	private val level: Array<Int>,
	private val stopNow: Boolean,
) : Command() {
	private var waitCycle = false
	private var loopStopped = false
	private var mix = 0.3f

	constructor() : this(arrayOf(), false)

	private fun checkWaitTracks(): Boolean {
		var result = true

		for (l in level) {
			val track = owner.tracks[l]
			if (track != null && !track.isComplete && track.animationName != null) {
				result = false
				break
			}
		}

		if (waitCycle) {
			val track = checkNotNull(owner.tracks[0])
			if (!loopStopped) {
				loopStopped = true
				track.loop = false
				// Looping is turned off once and the time is wrapped into the current cycle, so
				// track 0 completes at the end of that cycle; time 2.5 with duration 1 becomes
				// 0.5.
				track.trackTime = track.trackTime % track.trackDuration
			}

			result = result && track.isComplete
		}

		if (result) {
			if (!stopNow) {
				for (l in level) {
					owner.clearTrack(l)
				}
			}
		}
		return result
	}

	override val commandName: String
		get() {
			val levelList = level.joinToString(",")
			return "waitTracks([$levelList], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"
		}

	override fun update2(dt: Float) {
		moveAndCheck(dt) { checkWaitTracks() }
	}

	override fun start() {
		if (stopNow) {
			for (l in level) owner.setTrackMix(l, mix)
		}
	}

	fun setWaitCycle(v: Boolean) {
		waitCycle = v
	}

}
