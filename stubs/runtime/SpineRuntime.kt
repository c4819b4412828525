// Stand-in for the native Spine bridge: spine managers and the spine objects alive under each.
package runtime

object SpineRuntime {
    val bridge = Bridge()

    class Bridge {
        private val managers = HashMap<Long, MutableSet<Any>>()
        private var lastId = 0L
        val api = Api()

        inner class Api {
            fun createSpineManager(): Long {
                managers[++lastId] = HashSet()
                return lastId
            }

            fun destroySpineManager(id: Long) {
                managers.remove(id)
            }
        }

        /** True when the manager holds no live spine object. */
        fun checkConsistency(id: Long) = managers[id].isNullOrEmpty()

        fun register(id: Long, spine: Any) {
            managers[id]?.add(spine)
        }

        fun unregister(id: Long, spine: Any) {
            managers[id]?.remove(spine)
        }
    }
}
