// Stand-in for the platform's time helper (obfuscated package n3): d(n) is n minutes in milliseconds.
package n3

object y_2 {
    fun d(minutes: Int): Long = minutes * 60_000L
}
