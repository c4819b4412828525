// Stand-in for the platform's callback (obfuscated package s7): work run once, marked complete when done.
package s7

abstract class Callback {
    var isComplete = false
        private set

    abstract fun onRun()

    fun complete() {
        isComplete = true
    }
}
