// Stand-in for the platform library's tasks (rs.core.task): work that runs when started, then reports its finish.
package rs.core.task

import rs.core.event.Signal

open class Task(private val work: () -> Unit = {}) {
    var isFinished = false
        private set
    val onFinish = Signal<Task>()

    open fun start() {
        work()
        isFinished = true
        onFinish.dispatch(this)
    }
}

class CompositeTask : Task() {
    private val tasks = ArrayList<Task>()

    fun add(task: Task) {
        tasks.add(task)
    }

    override fun start() {
        tasks.forEach { it.start() }
        super.start()
    }
}
