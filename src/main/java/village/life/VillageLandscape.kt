/*
 * Ticks the landscape first, then, only once the life part is attached, advances the weather
 * controller by the same dt.
 */
package village.life

import scene.Landscape

/** The village landscape and its life part; each tick also lets the weather controller's effects fall due. */
class VillageLandscape(val style: VillageStyle) : Landscape() {
    val part = VillageLifePart(this, "life")

    override fun tick(dt: Float) {
        super.tick(dt)
        if (part.isAttached) part.getWeatherController().update(dt)
    }
}
