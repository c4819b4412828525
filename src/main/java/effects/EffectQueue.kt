/*
 * Keeps named entries with the milliseconds each has left; update returns the due entries in the
 * order they were added, without running their actions.
 */
package effects

/** Named entries that fall due after their delay in milliseconds. */
class EffectQueue {
    class Entry(val name: String, val action: (() -> Unit)?)

    /**
     * Keyed by entry object, so two entries with the same name can coexist, and remove drops both.
     */
    private val entries = LinkedHashMap<Entry, Long>()

    fun contains(name: String) = entries.keys.any { it.name == name }

    fun add(entry: Entry, delay: Long) {
        entries[entry] = delay
    }

    fun remove(name: String) {
        entries.keys.removeAll { it.name == name }
    }

    fun clear() = entries.clear()

    fun dispose() = clear()

    /** Counts the time down and hands back the entries that fall due, which leave the queue. */
    fun update(ms: Long): List<Entry> {
        // Example: with 500 ms left, update(300) leaves 200; a second update(300) reaches -100,
        // and the entry is returned.
        entries.replaceAll { _, left -> left - ms }
        val due = entries.filterValues { it <= 0 }.keys.toList()
        due.forEach { entries.remove(it) }
        return due
    }
}
