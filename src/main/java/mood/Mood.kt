/*
 * Names the three moods: happy, sad and normal.
 */
package mood

enum class Mood { HAPPY, SAD, NORMAL }
