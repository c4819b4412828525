// Stand-in for the platform library's world actors (rs.lib.mp.gl.actor): placement in the world and the tick.
package rs.lib.mp.gl.actor

import q7.Vector2
import q7.Vector3
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject

open class Actor : DisplayObject() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var direction = 2
    var scale = 1f
    private var shown = true
    val isVisible: Boolean get() = shown

    var worldPosition: Vector3
        get() = Vector3(worldX, worldY, worldZ)
        set(v) {
            worldX = v.values[0]
            worldY = v.values[1]
            worldZ = v.values[2]
        }
    val worldPositionXZ: Vector2 get() = Vector2(worldX, worldZ)

    /** Plain projection: screen x is world x. */
    var screenX: Float
        get() = worldX
        set(v) {
            worldX = v
        }

    var content: DisplayObject? = null
        set(v) {
            field?.let { removeChild(it) }
            field = v
            v?.let { addChild(it) }
        }

    fun setVisible(visible: Boolean) {
        shown = visible
    }

    /** Advances the shown spine and the actors hanging in this one. */
    open fun tick(dt: Float) {
        (content as? SpineObject)?.update(dt)
        children.filterIsInstance<Actor>().forEach { it.tick(dt) }
    }
}

object ActorSupport {
    private val containers = ArrayList<DisplayObject>()

    fun setup(container: DisplayObject) {
        containers.add(container)
    }

    fun tick(dt: Float) {
        containers.removeAll { it.isDisposed }
        for (c in containers.toList()) c.children.filterIsInstance<Actor>().forEach { it.tick(dt) }
    }
}
