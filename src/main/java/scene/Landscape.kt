/*
 * A landscape's root, context, view, storage and 1200-wide screen; tick moves scene time on by dt
 * in milliseconds before ticking every actor. The context, state, weather and sky types are plain
 * holders, and callers dispatch their signals after making changes.
 */
package scene

import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.lib.mp.gl.actor.ActorSupport
import rs.lib.mp.pixi.DisplayObject

/** A landscape: its display root, context, view, storage and screen; tick advances scene time and the actors. */
open class Landscape {
    val root = DisplayObject()
    val context = LandscapeContext(this)
    /**
     * The view shares the context's state, so the context must be built first.
     */
    val view = LandscapeView(context.state)
    val storage = Storage()
    private val screen = Screen(Bounds(1200f))

    fun screen() = screen

    open fun tick(dt: Float) {
        // Milliseconds are truncated: a 1/30 s tick adds 33 ms, so Main's wait 1, which is thirty
        // such ticks, advances scene time by 990 ms.
        context.state.time.value += (dt * 1000).toLong()
        ActorSupport.tick(dt)
    }
}

class Value<T>(var value: T)

class LandscapeContext(val landscape: Landscape) {
    val state = LandscapeState()
    var windSpeed = 0f
    val onChange = Signal<DeltaEvent?>()
}

class LandscapeState {
    val season = Value("summer")
    /** Scene time in milliseconds since the epoch. */
    val time = Value(System.currentTimeMillis())
    val weather = Weather()
}

class Precipitation(var isRain: Boolean = false)

class WeatherState(val precipitation: Precipitation = Precipitation())

class Weather(val current: WeatherState = WeatherState(), val onChange: Signal<Any?> = Signal())

class Sky(val onChange: Signal<DeltaEvent?> = Signal())

class LandscapeView(val state: LandscapeState, val sky: Sky = Sky())

class Storage {
    private val timestamps = HashMap<String, Long>()

    /**
     * A key that was never set reads as 0.
     */
    fun getTimestamp(key: String) = timestamps[key] ?: 0L

    fun setTimestamp(key: String, value: Long) {
        timestamps[key] = value
    }
}

class Bounds(private val width: Float) {
    fun width() = width
}

class Screen(val bounds: Bounds)
