// Stand-in for the platform library's events (rs.core.event): signals with listeners.
package rs.core.event

class Signal<T> {
    private val listeners = ArrayList<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(value: T) {
        for (listener in listeners.toList()) listener(value)
    }

    fun clear() = listeners.clear()
}

abstract class EventListener<T> {
    abstract fun onEvent(value: T)
}

class DeltaEvent(val delta: Any)
