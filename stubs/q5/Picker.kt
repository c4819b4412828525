// Stand-in for the platform's random picker (obfuscated package q5).
package q5

object Picker {
    fun <T> pickOne(items: Array<T>): T? = items.randomOrNull()
}
