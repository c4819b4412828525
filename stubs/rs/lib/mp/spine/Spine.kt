// Stand-in for the Spine animation runtime (an engine/renderer): keeps the animation state of a placeholder
// skeleton (tracks, entries, time, completion, queueing, mix, bones, skins, slot colours) and draws nothing.
// A placeholder lists lines "animation NAME SECONDS", "bone NAME X Y" and "skin NAME".
package rs.lib.mp.spine

import q7.Vector2
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import runtime.SpineRuntime

class SpineObject(private val manager: Long, private val dir: String, file: String) : DisplayObject() {
    private val animations = HashMap<String, Float>()
    val state = SpineState(animations)
    var skeleton = SpineSkeleton(emptyList(), emptyList())
        private set
    val onPreUpdate = Signal<SpineObject>()
    val onPostUpdate = Signal<SpineObject>()
    val slotColors = HashMap<String, FloatArray>()
    private var playing = true

    init {
        setSkeleton(file)
        SpineRuntime.bridge.register(manager, this)
    }

    fun setSkeleton(file: String) {
        val text = javaClass.getResource("/$dir/$file")?.readText() ?: error("No skeleton $dir/$file")
        val bones = ArrayList<SpineBone>()
        val skins = ArrayList<String>()
        animations.clear()
        for (w in text.lines().map { it.trim().split(Regex("\\s+")) }) when (w[0]) {
            "animation" -> animations[w[1]] = w[2].toFloat()
            "bone" -> bones.add(SpineBone(w[1], w[2].toFloat(), w[3].toFloat()))
            "skin" -> skins.add(w[1])
        }
        skeleton = SpineSkeleton(bones, skins)
    }

    fun setPlaying(value: Boolean) {
        playing = value
    }

    fun update(dt: Float) {
        onPreUpdate.dispatch(this)
        if (playing) state.update(dt)
        onPostUpdate.dispatch(this)
    }

    fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false): SpineTrackEntry =
        if (add) state.addAnimation(track, name, loop) else state.setAnimation(track, name, loop)

    /** Placeholders carry no keys, so a bone stays at its setup position at every time. */
    fun getBonePosition(name: String, time: Float): Vector2 {
        val bone = skeleton.findBone(name) ?: error("No bone $name")
        return Vector2(bone.setupX, bone.setupY)
    }

    fun setBonePosition(name: String, p: Vector2) {
        skeleton.findBone(name)?.apply {
            x = p.values[0]
            y = p.values[1]
        }
    }

    fun setSlotColorTransform(slot: String, transform: FloatArray) {
        slotColors[slot] = transform
    }

    override fun dispose() {
        super.dispose()
        SpineRuntime.bridge.unregister(manager, this)
    }
}

class SpineBone(val name: String, val setupX: Float, val setupY: Float) {
    var x = setupX
    var y = setupY
    var scaleX = 1f
    var scaleY = 1f
    val scale: Float get() = scaleY
    val worldX: Float get() = x
    val worldY: Float get() = y
}

class SpineSkeleton(private val bones: List<SpineBone>, val skins: List<String>) {
    var skin: String? = null
        private set

    fun findBone(name: String) = bones.firstOrNull { it.name == name }

    fun setSkin(name: String) {
        require(name in skins) { "Skin not found: $name" }
        skin = name
    }

    fun setToSetupPose() = bones.forEach {
        it.x = it.setupX
        it.y = it.setupY
        it.scaleX = 1f
        it.scaleY = 1f
    }
}

class SpineState(private val animations: Map<String, Float>) {
    /**
     * There are always eight tracks here, so a track index of 8 or more throws, while the Spine
     * runtime grows its track list as needed.
     */
    val tracks = arrayOfNulls<SpineTrackEntry>(8)

    fun hasAnimation(name: String) = name in animations

    fun duration(name: String) = animations[name] ?: 0f

    fun getCurrent(track: Int) = tracks[track]

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val entry = SpineTrackEntry(name, loop, animations[name] ?: error("Animation not found: $name"))
        tracks[track] = entry
        return entry
    }

    /** Queues the entry to start when the last one queued on the track completes. */
    fun addAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        var last = tracks[track] ?: return setAnimation(track, name, loop)
        while (last.next != null) last = last.next!!
        return SpineTrackEntry(name, loop, animations[name] ?: error("Animation not found: $name")).also { last.next = it }
    }

    fun clearTrack(track: Int) {
        tracks[track] = null
    }

    fun update(dt: Float) {
        for (i in tracks.indices) {
            val entry = tracks[i] ?: continue
            entry.advance(dt)
            val next = entry.next
            if (next != null && entry.isComplete) tracks[i] = next
        }
    }
}

class SpineTrackEntry(val animationName: String?, var loop: Boolean, var trackDuration: Float) {
    var trackTime = 0f
    var mixDuration = 0.2f
    var alpha = 1f
    var next: SpineTrackEntry? = null
    private var timeScale = 1f
    private val onComplete = ArrayList<() -> Unit>()
    private var completed = false

    /** Complete once the track time reaches the animation's end, looping or not. */
    val isComplete: Boolean get() = trackTime >= trackDuration

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    fun runOnComplete(action: () -> Unit) {
        onComplete.add(action)
    }

    fun advance(dt: Float) {
        trackTime += dt * timeScale
        // Complete actions run only once per entry here, while the Spine runtime raises a complete
        // event at the end of every loop of a looping entry.
        if (isComplete && !completed) {
            completed = true
            onComplete.forEach { it() }
        }
    }
}
