/*
 * Checks that text commands send the village actors to the right places with the right animation
 * groups. Each test ticks one village through runUntil and polls the SpineActor helpers. These
 * helpers read the first track name, compare world x and z to a node within 5 units, and count an
 * actor as done once its script has no animal class and no commands. The activity helper runs a
 * command, waits for the group, checks the node, waits for done, then checks the start position.
 */
package grandpa

import actor.SpineActor
import grandma.GrandmaSubScript
import grandma.ScriptGrandmaController
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tractor.ScriptTractorController
import village.animal.TargetScriptAnimal
import village.life.actor
import village.life.runUntil
import village.life.village
import kotlin.math.abs

class ControllersTest {
    private val land = village()
    private val part = land.part

    /**
     * The group is the first track name up to its first '/', so "swim/loop" gives "swim"; it
     * throws when the actor has no script.
     */
    private fun SpineActor.group() = script!!.trackNames[0].substringBefore('/')
    /**
     * The tolerance is under 5 units per axis: against x 100, worldX 104.9 passes and 105 fails; a
     * null z skips the z check.
     */
    private fun SpineActor.at(x: Float, z: Float? = null) = abs(worldX - x) < 5f && (z == null || abs(worldZ - z) < 5f)
    private fun SpineActor.atNode(node: Int) = part.getViewModel().node(node).position.let { at(it.values[0], it.values[1]) }
    /**
     * True when the actor stands REACH to the left or right of the target, at the target's z.
     */
    private fun SpineActor.beside(t: SpineActor) =
        at(t.worldX + TargetScriptAnimal.REACH, t.worldZ) || at(t.worldX - TargetScriptAnimal.REACH, t.worldZ)
    private fun SpineActor.done() = script!!.let { it.animalClass == null && it.commands.isEmpty() }

    /** Runs the command; the actor must play the group at the node (x alone for -1), then come home. */
    private fun activity(command: String, actor: SpineActor, group: String, node: Int) {
        // Captured before the command runs, because the final check compares against where the
        // actor started.
        val home = actor.worldPositionXZ
        assertTrue(part.runCommand(command), command)
        assertTrue(land.runUntil(400f) { actor.group() == group }, command)
        // A negative node names the same node with the z check dropped, so -7 checks only node 7's
        // x.
        val p = part.getViewModel().node(if (node < 0) -node else node).position
        assertTrue(actor.at(p.values[0], if (node < 0) null else p.values[1]), "$command at ${actor.worldPositionXZ}")
        assertTrue(land.runUntil(400f) { actor.done() }, command)
        assertTrue(actor.at(home.values[0], home.values[1]), "$command back at ${actor.worldPositionXZ}")
    }

    @Test
    fun grandpaDoesEachActivityAtItsPlaceAndComesBack() {
        val grandpa = part.grandpaActor
        // All activities run one after another on the same grandpa, so each must come home before
        // the next one starts from that place.
        for ((command, group, node) in listOf(
            Triple("swim", "swimming", -7), Triple("duck", "duck", -7), Triple("scythe", "scythe", 27),
            Triple("sunbathe", "sunbathe", 8), Triple("artist", "artist", 28), Triple("spade", "spade", 25),
            Triple("bench", "bench", 9), Triple("sleigh", "sleigh", 35), Triple("fish", "fish", 7), Triple("axe", "axe", 18),
            Triple("balalayka", "balalayka", 9), Triple("guitar", "guitar", 9), Triple("book", "book", 9),
            Triple("tamburin", "tamburin", 11), Triple("kite", "kite", 30), Triple("yoga", "yoga", 29),
            Triple("skating", "skating", 7), Triple("ski", "ski", 36), Triple("bucket", "bucket", 16),
            Triple("workout", "workout", 15), Triple("tree", "tree", 20), Triple("turns", "turns", 11),
            Triple("thinking", "thinking", 17), Triple("mushroom", "mushroom", 34), Triple("cup", "cup", 9)
        )) activity(command, grandpa, group, node)
    }

    @Test
    fun builtSnowmanIsRecordedAndShown() {
        activity("snowman", part.grandpaActor, "snowman", 33)
        assertTrue(land.storage.getTimestamp("snowman_build_timestamp") > 0L)
        assertTrue(part.container.getChildByNameOrNullRecursive("snowman_spn") != null)
    }

    @Test
    fun visitorsPlayWithTheDogAndMilkTheCowBesideThem() {
        for ((command, visitor, target) in listOf(Triple("dog_play", part.grandpaActor, part.dogActor), Triple("milk", part.grandmaActor, part.cowActor))) {
            part.runCommand(command)
            // The waits are shorter than in activity and there is no home check: only the group,
            // the side of the target and completion are asserted.
            assertTrue(land.runUntil(100f) { visitor.group() == command }, command)
            assertTrue(visitor.beside(target), command)
            assertTrue(land.runUntil(300f) { visitor.done() }, command)
        }
        activity("grandma", part.grandmaActor, "feed", 19)
    }

    @Test
    fun monaWaitsForGrandpaToPoseBeforeGrandmaPaints() {
        part.runCommand("mona")
        assertTrue(land.runUntil(100f) { part.grandmaActor.group() == "mona" })
        assertTrue(part.grandmaActor.atNode(ScriptGrandmaController.EASEL) && part.grandpaActor.atNode(ScriptGrandpaController.POSE))
        // 0.2 s is 6 ticks, so grandpa must switch to the posing group almost at once after both
        // have reached their nodes.
        assertTrue(land.runUntil(0.2f) { part.grandpaActor.group() == "posing" })
    }

    @Test
    fun grandmaTakesOutAndGoesBackIn() {
        part.runCommand("test_grandma")
        assertTrue(part.grandmaActor.script is GrandmaSubScript)
        assertTrue(land.runUntil(100f) { part.grandmaActor.script!!.trackNames[0] == "take_out" })
        assertTrue(land.runUntil(100f) { part.grandmaActor.script is ScriptGrandmaController })
    }

    @Test
    fun animalsDoTheirActivities() {
        activity("cat", part.catActor, "sleep", 18)
        activity("dog", part.dogActor, "dig", 21)
        activity("cow", part.cowActor, "graze", 5)
        part.runCommand("tractor")
        assertTrue(part.actor("tractor").script is ScriptTractorController)
        assertTrue(land.runUntil(100f) { part.actor("tractor").atNode(ScriptTractorController.FIELD) })
        // The tractor must first reach the field node and then finish at node 40.
        assertTrue(land.runUntil(100f) { part.actor("tractor").done() && part.actor("tractor").atNode(40) })
    }

    @Test
    fun cartTakesTheSummerOrTheWinterRoutes() {
        val horse = part.horseActor
        for ((season, far) in listOf("summer" to true, "winter" to false)) {
            land.context.state.season.value = season
            part.runCommand("cart")
            var maxX = 0f
            // The lambda records the largest x on every poll before it tests done, so the peak of
            // the trip is kept after the horse comes back.
            assertTrue(land.runUntil(200f) { maxX = maxOf(maxX, horse.worldX); horse.done() })
            // Summer must take the horse past x 800 and winter must keep it short of that; either
            // way it ends on the cart animation at node 3.
            assertEquals(far, maxX > 800f, "$season reached $maxX")
            assertEquals("cart", horse.script!!.currentAnimation)
            assertTrue(horse.atNode(3))
        }
    }
}
