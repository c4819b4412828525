/*
 * Covers the village part from start-up to disposal. It checks which spines and actors attach, the
 * week-long snowman, tap skins, reactions to weather and wind, test keys and commands, and the
 * order in which detach and dispose release actors, spines and the spine manager. Each test builds
 * its own village.
 */
package village.life

import cat.ScriptCatController
import contextchange.LandscapeContextDelta
import cow.ScriptCowController
import grandpa.GrandpaSequenceScript
import horse.ScriptHorseController
import math.Rgba
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import q7.Vector2
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.KeyboardEvent
import runtime.SpineRuntime

class VillageLifePartTest {

    @Test
    fun startUpAttachesTheSpinesAndActorsAndInTestModeStartsOnlyHorseAndCat() {
        // With test mode on, only the horse and the cat are expected to get scripts at start-up.
        val part = village(debug = false, testMode = true).part
        for (name in listOf("door_spn", "well_spn", "stump_spn", "tree_spn", "tree_add_spn")) {
            assertNotNull((part.container.getChildByName(name) as Actor).content, name)
        }
        assertNull(part.container.getChildByNameOrNullRecursive("snowman_spn"))
        for (name in listOf("grandpa", "grandma", "dog", "cat", "horse", "cow", "pig", "tractor", "chicken0")) part.actor(name)
        assertTrue(part.horseActor.script is ScriptHorseController && part.catActor.script is ScriptCatController)
        assertNull(part.dogActor.script)
        assertEquals("wind", part.getTreeSpine()!!.state.getCurrent(1)!!.animationName)
    }

    @Test
    fun snowmanShowsWhenBuiltWithinAWeek() {
        // 604800000 ms is 7 × 24 × 3600 × 1000, one week.
        val week = 604800000L
        // A snowman built one second inside the week must show, and one built one second outside
        // it must not.
        for ((age, shown) in listOf(week - 1000 to true, week + 1000 to false)) {
            val land = village { it.storage.setTimestamp("snowman_build_timestamp", it.context.state.time.value - age) }
            assertEquals(shown, land.part.container.getChildByNameOrNullRecursive("snowman_spn") != null)
        }
    }

    @Test
    fun tapsCycleTheSkins() {
        val part = village().part
        // Grandpa and grandma are tapped once and the horse twice; the expected skins are the
        // results of those tap counts.
        part.grandpaActor.onTap.dispatch(InteractionEvent())
        part.grandmaActor.onTap.dispatch(InteractionEvent())
        part.horseActor.onTap.dispatch(InteractionEvent())
        part.horseActor.onTap.dispatch(InteractionEvent())
        assertEquals("naked_flowers", part.grandpaActor.spineObject.skeleton.skin)
        assertEquals("swim", part.grandmaActor.spineObject.skeleton.skin)
        assertEquals("grey", part.horseActor.spineObject.skeleton.skin)
    }

    @Test
    fun rainQueuesOneEffectThatBringsGrandpaOutAfterEightSecondsAndClearRemovesIt() {
        val land = village()
        val weather = land.context.state.weather
        weather.current.precipitation.isRain = true
        // This is dispatched twice while raining; the assertions check only that "rain" is queued,
        // not how many entries there are.
        weather.onChange.dispatch(null)
        weather.onChange.dispatch(null)
        // At 7.9 s the effect is still queued; 0.2 s later, past 8 s, it has run and grandpa is on
        // the sequence script.
        land.run(7.9f)
        assertTrue(land.part.getEffectQueue().contains("rain"))
        land.run(0.2f)
        assertFalse(land.part.getEffectQueue().contains("rain"))
        assertTrue(land.part.grandpaActor.script is GrandpaSequenceScript)

        weather.onChange.dispatch(null)
        // Rain is turned off between two dispatches, and after the second one the queue must hold
        // no rain effect.
        weather.current.precipitation.isRain = false
        weather.onChange.dispatch(null)
        assertFalse(land.part.getEffectQueue().contains("rain"))
    }

    @Test
    fun windLeansTheTreeAndPicksTheStormBand() {
        val land = village()
        val treeAdd = land.part.container.getChildByName("tree_add_spn") as Actor
        val storm = { (treeAdd.content as rs.lib.mp.spine.SpineObject).state.getCurrent(0) }
        // Each wind speed must pick its storm band on track 0; a negative speed maps by its size,
        // so -10 gives the middle band.
        for ((wind, band) in listOf(15f to "autumn_storm_leaf3", -10f to "autumn_storm_leaf2", 7f to "autumn_storm_leaf")) {
            land.context.windSpeed = wind
            land.view.sky.onChange.dispatch(null)
            assertEquals(band, storm()!!.animationName)
        }
        // After the last speed, 7, the tree_add actor faces 1; after -15 it faces 2.
        assertEquals(1, treeAdd.direction)
        // The expected alpha of tree track 1 is about -0.2178, checked to within 1e-5.
        assertEquals(-0.6125f * 49f / 137.8125f, land.part.getTreeSpine()!!.state.getCurrent(1)!!.alpha, 1e-5f)
        land.context.windSpeed = 2f
        land.view.sky.onChange.dispatch(null)
        // A speed of 2 must give a non-looping storm entry, and a speed of 7 a looping one.
        assertFalse(storm()!!.loop)
        land.context.windSpeed = 7f
        land.view.sky.onChange.dispatch(null)
        assertTrue(storm()!!.loop)
        land.context.state.season.value = "winter"
        land.context.windSpeed = -15f
        land.view.sky.onChange.dispatch(null)
        assertEquals("winter_storm_snow3", storm()!!.animationName)
        assertEquals(2, treeAdd.direction)
    }

    @Test
    fun winterKeepsTheChickensInTheCoop() {
        val land = village()
        land.context.state.season.value = "winter"
        // The season value is set first, and the part reacts only when the context change carrying
        // a season delta is dispatched.
        land.context.onChange.dispatch(DeltaEvent(LandscapeContextDelta(season = true)))
        assertFalse(land.part.chickenFlock.chickens.any { it.isVisible })
    }

    @Test
    fun keysRunTheirCommandsAndUnknownOrDetachedCommandsAreRefused() {
        val part = village().part
        val cow = part.cowActor.script
        part.onTestKey(KeyboardEvent(51))
        part.onTestKey(KeyboardEvent(36, action = 1))
        // After the two key events the cow must hold a new ScriptCowController, not the one it
        // started with.
        assertTrue(part.cowActor.script is ScriptCowController)
        assertNotSame(cow, part.cowActor.script)
        // Unknown and null commands are refused; "2" is accepted only while the part is attached.
        assertFalse(part.runCommand("dance"))
        assertFalse(part.runCommand(null))
        assertTrue(part.runCommand("2"))
        part.detach()
        assertFalse(part.runCommand("2"))
    }

    @Test
    fun quitDetachesAndDisposesOnce() {
        val land = village()
        val part = land.part
        val first = part.getSpineManagerId()
        // A detach and attach cycle must leave the first spine manager holding no live spine
        // objects.
        part.detach()
        part.attach()
        assertTrue(SpineRuntime.bridge.checkConsistency(first))
        val door = part.doorController.spine
        // Detach disposes the actors and chickens and empties the container, but only unhangs the
        // door spine. Dispose then disposes the door and sets the manager id to 0, and a second
        // dispose throws.
        part.detach()
        assertTrue(part.grandpaActor.isDisposed && part.chickenFlock.chickens.all { it.isDisposed })
        assertTrue(part.container.children.isEmpty())
        assertNull(door.parent)
        assertFalse(door.isDisposed)
        val manager = part.getSpineManagerId()
        part.dispose()
        assertTrue(door.isDisposed)
        assertEquals(0L, part.getSpineManagerId())
        assertTrue(SpineRuntime.bridge.checkConsistency(manager))
        assertThrows(IllegalStateException::class.java) { part.dispose() }
    }

    @Test
    fun soundPlaysOnlyWhileEnabled() {
        val part = village().part
        val out = java.io.ByteArrayOutputStream()
        val console = System.out
        // SoundManager.play prints to standard output, so the stream is swapped here to capture it
        // and put back in finally.
        System.setOut(java.io.PrintStream(out))
        try {
            part.onEnabledChanged(false)
            part.soundPlayer.play("off.ogg")
            part.onEnabledChanged(true)
            part.soundPlayer.play("on.ogg")
        } finally {
            System.setOut(console)
        }
        assertEquals("sound: on.ogg", out.toString().trim())
    }

    @Test
    fun closestFenceTileLiesInTheDirectionAtLeastTheMinimumAway() {
        val part = village().part
        // From (100, 0), direction 2 with a 40 minimum gives tile 5 and direction 1 gives tile 1.
        // Raising the minimum to 60 gives 0, and from (10, 0) no tile fits, so the result is -1.
        assertEquals(5, part.findClosestFenceTile(Vector2(100f, 0f), 2, 40f))
        assertEquals(1, part.findClosestFenceTile(Vector2(100f, 0f), 1, 40f))
        assertEquals(0, part.findClosestFenceTile(Vector2(100f, 0f), 1, 60f))
        assertEquals(-1, part.findClosestFenceTile(Vector2(10f, 0f), 1, 0f))
    }

    @Test
    fun shadowIsBlueInWinter() {
        val land = village()
        assertEquals(Rgba(0f, 0f, 0f, 70 / 255f), land.part.getShadowColor())
        land.context.state.season.value = "winter"
        assertEquals(Rgba(0f, 0f, 128 / 255f, 35 / 255f), land.part.getShadowColor())
    }
}
