/*
 * A part owns a container named after its path and goes through attach, detach and dispose, each
 * of which calls protected hooks that subclasses override.
 */
package scene

import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyboardEvent
import rs.lib.mp.sound.SoundManager

/**
 * A piece of a landscape with its own container. attach(): doAttach, then the load task; when it has
 * finished, doAfterAttach. detach(): doDetach. dispose(): doDispose.
 */
abstract class LandscapePart(val landscape: Landscape, val path: String) {
    val context get() = landscape.context
    val container = DisplayObject().also { it.name = path }
    val soundManager = SoundManager()
    var isPlay = true
    var isAttached = false
        private set
    var isDisposed = false
        private set

    fun attach() {
        isAttached = true
        landscape.root.addChild(container)
        doAttach()
        val task = createLoadTask()
        // A task that is already finished runs doAfterAttach at once; otherwise it runs when the
        // task finishes, after attach has returned.
        if (task.isFinished) doAfterAttach() else task.onFinish.add { doAfterAttach() }
    }

    fun detach() {
        // doDetach runs while the container is still under the root.
        doDetach()
        landscape.root.removeChild(container)
        isAttached = false
    }

    fun dispose() = doDispose()

    fun executeCommand(command: String) = runCommand(command)

    protected open fun doAttach() {}

    protected abstract fun createLoadTask(): Task

    protected open fun doAfterAttach() {}

    protected open fun doDetach() {}

    protected open fun doDispose() {
        // Only this base hook sets isDisposed, so an override sets it only by calling super.
        isDisposed = true
    }

    /**
     * The base refuses every command, which Main reports as refused.
     */
    open fun runCommand(command: String?) = false

    open fun onTestKey(e: KeyboardEvent) {}

    open fun onEnabledChanged(enabled: Boolean) {}
}
