/*
 * Drives grandpa's episodes through the life part of a test village: a command string starts an
 * episode that replaces grandpa's script, the landscape runs for simulated seconds, and the tests
 * check clips, skins, props, the door and the pig. An episode's end shows as grandpa's script
 * going back to ScriptGrandpaController. Two tests build an episode and call its rule methods
 * directly without running it.
 */
package app.grandpa

import grandpa.GrandpaSequenceScript
import grandpa.ScriptGrandpaController
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import i5.Direction
import village.life.run
import village.life.runUntil
import village.life.village

class GrandpaEpisodesTest {
    private val land = village()
    private val part = land.part
    private val grandpa = part.grandpaActor
    /**
     * Null while grandpa holds no umbrella child.
     */
    private fun umbrella() = grandpa.getChildByName("umbrella")

    @Test
    fun sequenceComesOutOpensAndClosesTheUmbrellaAndGoesBackIn() {
        // Command 1 starts the same umbrella sequence that rain starts.
        assertTrue(part.runCommand("1"))
        val episode = grandpa.script as GrandpaSequenceScript
        land.run(0.1f)
        assertEquals("normal", grandpa.spineObject.skeleton.skin)
        // Grandpa comes out on a home_in clip while the door plays an open clip.
        assertTrue(episode.trackNames[0].startsWith("home_in"))
        assertTrue(part.doorController.spine.state.getCurrent(0)!!.animationName!!.startsWith("open_"))
        assertTrue(land.runUntil(20f) { umbrella() != null })
        // The umbrella appears within 20 s and is put away within the next 60 s; then grandpa goes
        // back to his controller, having ended on home_out/happy.
        assertTrue(land.runUntil(60f) { umbrella() == null })
        assertTrue(land.runUntil(60f) { grandpa.script is ScriptGrandpaController })
        assertEquals("home_out/happy", episode.trackNames[0])
        // The pig stays hidden through this episode.
        assertFalse(part.pigActor.isVisible)
    }

    @Test
    fun winterSkinIsTinted() {
        land.context.state.season.value = "winter"
        part.runCommand("1")
        land.run(0.1f)
        assertEquals("winter", grandpa.spineObject.skeleton.skin)
        // In winter the head slot's fourth color component is 1.
        assertEquals(1f, grandpa.spineObject.slotColors["head"]!![3])
    }

    @Test
    fun pigChaseStartsOffScreenWithThePigAhead() {
        part.runCommand("pig_chase")
        land.run(0.1f)
        val episode = grandpa.script as GrandpaPigPursuit
        val sign = Direction.facingSign(episode.facing)
        // Grandpa starts off screen on the side he sets out from: left of 0 when his facing sign
        // is positive, right of the screen width otherwise.
        assertTrue(if (sign > 0) grandpa.worldX < 0f else grandpa.worldX > land.screen().bounds.width(), "x ${grandpa.worldX}")
        land.run(1f)
        // After 1 s the pig is shown 200 units ahead of grandpa in his facing direction, and
        // grandpa runs.
        assertEquals(grandpa.worldX + sign * 200f, part.pigActor.worldX, 1e-3f)
        assertTrue(part.pigActor.isVisible && episode.currentAnimation == "run")
    }

    @Test
    fun testbedHoldsTheFirewoodAndWaits() {
        part.runCommand("test_grandpa")
        // After 3 s the firewood is shown on grandpa, playing its clip, with a firewood actor also
        // in the container; 3 s more and the testbed still runs.
        land.run(3f)
        assertTrue(grandpa.script is GrandpaTestbed)
        val firewood = grandpa.getChildByName("firewood") as actor.SpineActor
        assertTrue(firewood.isVisible)
        assertEquals("animation", firewood.spineObject.state.getCurrent(0)!!.animationName)
        assertTrue(part.container.getChildByName("firewood") != null)
        land.run(3f)
        assertTrue(grandpa.script is GrandpaTestbed)
    }

    @Test
    fun onTrackTwoThePigComesOutInStepWithGrandpaAndTheDoor() {
        val episode = GrandpaTestbed(grandpa.script as ScriptGrandpaController, grandpa, mood.Mood.NORMAL, 1)
        // playOpen(true) starts grandpa, the door and the pig together, the pig facing 2 and
        // showing an open_door scene clip.
        episode.playOpen(true)
        assertEquals("home_in/pig2", episode.trackNames[0])
        assertEquals("open_scene_pig2", part.doorController.spine.state.getCurrent(0)!!.animationName)
        assertTrue(part.pigActor.isVisible && part.pigActor.direction == 2)
        assertTrue(part.pigActor.spineObject.state.getCurrent(0)!!.animationName!!.startsWith("scene/open_door"))
        assertEquals(2, episode.syncedEntries().size)
    }

    @Test
    fun animationRulesFallBackToWhatTheSkeletonHas() {
        val episode = GrandpaSequenceScript(grandpa.script as ScriptGrandpaController, grandpa)
        // Walk clips map to rotation clips; walk/0 maps only when the flag is true, and sit never
        // maps.
        assertEquals("rotation/0", episode.mapWalkAnimation("walk/0", true))
        assertNull(episode.mapWalkAnimation("walk/0", false))
        assertEquals("rotation/from_45", episode.mapWalkAnimation("walk/from_45", false))
        assertNull(episode.mapWalkAnimation("sit", true))
        // Open clips by index: 1 gives the scene pair, 2 the pig pair, 0 the plain pair.
        assertEquals(Pair("home_in/scene", "open_home_in_scene"), episode.getOpenAnimation(1))
        assertEquals(Pair("home_in/pig2", "open_scene_pig2"), episode.getOpenAnimation(2))
        assertEquals(Pair("home_in", "open_home_in"), episode.getOpenAnimation(0))
        assertEquals(Pair("home_out/happy", "open_home_out"), episode.getCloseAnimation(false))
        // Getting out of the water into walk/0 passes through walk/start; into run/run there is no
        // transition.
        assertArrayEquals(arrayOf("walk/start"), episode.getTransitionAnims("swimming/get_out_of_water", "walk/0"))
        assertNull(episode.getTransitionAnims("swimming/get_out_of_water", "run/run"))
        // An umbrella end clip gets no mix; other clips get the default 0.2.
        assertEquals(0f, episode.getTransitionDuration("walk/0", "umbrella/end_left"))
        assertEquals(0.2f, episode.getTransitionDuration("walk/0", "stretch"))
        // walk/start plays at 0.75 speed while walk/0 keeps 1.
        assertEquals(0.75f, episode.getAnimationSpeed(0, "walk/start"))
        assertEquals(1f, episode.getAnimationSpeed(0, "walk/0"))
        assertEquals(1.3f, episode.scale)
    }

    @Test
    fun doorScriptWithNothingOnTrackZeroHides() {
        part.runCommand("1")
        land.run(0.2f)
        val episode = grandpa.script as GrandpaSequenceScript
        // Shortly after the start, the running command is a DoorScript.
        assertEquals(character.Humanoid.DoorScript::class, episode.animalClass)
        episode.clearAnimations()
        // With nothing on track 0, the door script ends the episode within 0.1 s.
        land.run(0.1f)
        assertTrue(grandpa.script is ScriptGrandpaController)
    }
}
