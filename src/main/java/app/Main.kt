/*
 * Runs the village scene from the console. The arguments set the debug flags and the region, and
 * the life part is attached. Each line of standard input is then split on whitespace and
 * dispatched until quit or the end of input, after which the part is detached and disposed. A line
 * that names no built-in goes to the part as a command, and the result or exception is printed.
 */
package app

import actor.SpineActor
import contextchange.LandscapeContextDelta
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.KeyboardEvent
import util.DebugFlags
import village.life.VillageLandscape
import village.life.VillageLifePart
import village.life.VillageStyle

/**
 * The host: creates the village landscape (arguments: west, debug, test, snowman), attaches its life part and
 * takes typed lines: a command name, key N, tap ACTOR, weather rain|clear, wind N, season NAME, wait S, status, quit.
 */
fun main(args: Array<String>) {
    // The flags and the forced snowman are set before any landscape object is constructed.
    DebugFlags.enabled = "debug" in args
    DebugFlags.testMode = "test" in args
    DebugFlags.showSnowman = "snowman" in args
    VillageLifePart.setForceSnowman(DebugFlags.showSnowman)
    val landscape = VillageLandscape(VillageStyle(if ("west" in args) VillageStyle.Region.WEST else VillageStyle.Region.EAST))
    val part = landscape.part
    val context = landscape.context
    part.attach()
    while (true) {
        // A blank line splits into a single empty word, which the first branch ignores; the end of
        // input leaves the loop just as quit does.
        val words = (readLine() ?: break).trim().split(Regex("\\s+"))
        // A missing argument becomes the empty string.
        val arg = words.getOrElse(1) { "" }
        when (words[0]) {
            "" -> {}
            "key" -> part.onTestKey(KeyboardEvent(arg.toInt()))
            "tap" -> (part.container.getChildByName(arg) as? SpineActor)?.onTap?.dispatch(InteractionEvent())
            "weather" -> {
                // Any argument other than rain turns the rain off.
                context.state.weather.current.precipitation.isRain = arg == "rain"
                context.state.weather.onChange.dispatch(null)
            }
            "wind" -> {
                context.windSpeed = arg.toFloat()
                landscape.view.sky.onChange.dispatch(null)
            }
            "season" -> {
                context.state.season.value = arg
                context.onChange.dispatch(DeltaEvent(LandscapeContextDelta(season = true)))
            }
            "wait" -> repeat((arg.toFloat() * 30).toInt()) { landscape.tick(1 / 30f) }
            "status" -> part.container.children.filterIsInstance<SpineActor>().forEach {
                // Reading spineObject here builds the spine of any actor that has none yet; a
                // missing track 0 entry or a missing script prints null.
                println("${it.name} x=${it.worldX.toInt()} z=${it.worldZ.toInt()} visible=${it.isVisible} " +
                    "anim=${it.spineObject.state.getCurrent(0)?.animationName} script=${it.script?.javaClass?.simpleName}")
            }
            "quit" -> break
            else -> println("${words[0]}: " + try {
                // executeCommand goes to the part's runCommand; only RuntimeExceptions are caught,
                // and they are reported as failed.
                if (part.executeCommand(words[0])) "taken" else "refused"
            } catch (e: RuntimeException) {
                "failed ($e)"
            })
        }
    }
    // Detach runs before dispose.
    part.detach()
    part.dispose()
}
