/*
 * Holds the village's region, west or east.
 */
package village.life

class VillageStyle(val region: Region) {
    enum class Region { WEST, EAST }
}
