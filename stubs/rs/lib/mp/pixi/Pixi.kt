// Stand-in for the platform library's display tree (rs.lib.mp.pixi): nodes, no drawing.
package rs.lib.mp.pixi

import q7.Vector2

open class DisplayObject {
    var name: String = ""
    var parent: DisplayObject? = null
        private set
    val children = ArrayList<DisplayObject>()
    var isDisposed = false
        private set

    /** The root of the tree this object hangs in; null while it has no parent. */
    val stage: DisplayObject? get() = parent?.let { it.stage ?: it }

    fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        child.parent = this
        children.add(child)
    }

    fun removeChild(child: DisplayObject) {
        if (children.remove(child)) child.parent = null
    }

    fun getChildByName(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun getChildByNameOrNullRecursive(name: String): DisplayObject? =
        getChildByName(name) ?: children.firstNotNullOfOrNull { it.getChildByNameOrNullRecursive(name) }

    fun disposeChildren() {
        children.toList().forEach { it.dispose() }
    }

    open fun dispose() {
        isDisposed = true
        disposeChildren()
        parent?.removeChild(this)
    }

    /** Nodes carry no transform here, so global and local points are the same. */
    fun globalToLocal(p: Vector2) = Vector2(p.values[0], p.values[1])
}

class InteractionEvent

class KeyboardEvent(val keyCode: Int, val action: Int = 0)
