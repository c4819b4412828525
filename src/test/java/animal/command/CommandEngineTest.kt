/*
 * Exercises the command engine on real actors of a test village: each test queues or pushes
 * commands on a ScriptAnimal, ticks its actor at 30 frames a second until a condition holds, and
 * checks positions, clips, facing and behavior state. It covers going, stopping and snapping, wait
 * cycles, track waits, depth transitions, barriers across animals, target visits, the hand-over
 * between commands with pushes in between, and the spine state's completion and queued entries.
 */
package animal.command

import actor.SpineActor
import command.Wait
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import q7.Vector2
import village.animal.ScriptAnimal
import village.animal.TargetScriptAnimal
import village.life.AnimalTarget.Branch
import village.life.village
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.sin

class CommandEngineTest {
    private val land = village()

    /** An animal built as the scene builds one, outside the container so that only the test ticks it. */
    private fun animal(name: String, x: Float = 400f, z: Float = 100f): ScriptAnimal {
        val actor = SpineActor(land)
        actor.name = name
        actor.setSkeletonDir(name)
        actor.setSkeletonFiles(arrayOf("$name.skel"))
        actor.worldX = x
        actor.worldZ = z
        return ScriptAnimal(actor).also { actor.runScript(it) }
    }

    private fun ScriptAnimal.runUntil(seconds: Float, vararg others: ScriptAnimal, done: () -> Boolean): Boolean {
        // 10 s allows 300 ticks of 1/30 s; the condition is checked before each tick and once
        // after the last, and the other animals tick right after this one.
        repeat((seconds * 30).toInt()) {
            if (done()) return true
            actor.tick(1 / 30f)
            others.forEach { it.actor.tick(1 / 30f) }
        }
        return done()
    }

    /**
     * Idle means nothing runs and nothing is queued.
     */
    private fun ScriptAnimal.idle() = animalClass == null && commands.isEmpty()

    @Test
    fun goesToAPoint() {
        val a = animal("dog")
        a.addCommand(CommandGo(Vector2(600f, 150f)))
        assertTrue(a.runUntil(10f) { a.idle() })
        assertTrue(abs(a.actor.worldX - 600f) < 3f && abs(a.actor.worldZ - 150f) < 3f)
        // A plain go ends on the move clip walk/0.
        assertEquals("walk/0", a.trackNames[0])
    }

    @Test
    fun goWithStopEndsOnTheStopClipAndExactLandsOnTheTarget() {
        val a = animal("dog")
        // From x 400 to 300 the dog walks toward -x, so it ends with facing 1 and the stop clip on
        // track 0.
        a.addCommand(CommandGo(Vector2(300f, 100f)).apply { setStop(true) })
        assertTrue(a.runUntil(10f) { a.idle() })
        assertEquals("walk/stop", a.trackNames[0])
        assertEquals(1, a.facing)
        assertTrue(abs(a.actor.worldX - 300f) < 3f)

        a.addCommand(CommandGo(Vector2(500f, 100f)).apply { setStop(true); setExact(true) })
        assertTrue(a.runUntil(10f) { a.idle() })
        // Exact lands on 500 exactly and leaves no velocity, where the plain stop only came within
        // 3.
        assertEquals(500f, a.actor.worldX)
        assertEquals(0f, a.velocity.values[0])
    }

    @Test
    fun waitCycleEndsTheWalkLoopAtTheEndOfItsCycle() {
        val a = animal("dog")
        a.addCommand(CommandGo(Vector2(450f, 100f)).apply { setWaitCycle(true) })
        // While the walk cycle finishes, the running command is a CommandWaitTracks.
        assertTrue(a.runUntil(10f) { a.animalClass == CommandWaitTracks::class })
        val walk = a.tracks[0]!!
        assertTrue(a.runUntil(10f) { a.idle() })
        assertFalse(walk.loop)
        // The loop was switched off and the entry completed within its second cycle.
        assertTrue(walk.isComplete && walk.trackTime < 2 * walk.trackDuration)
    }

    @Test
    fun stopMoveSnapsOntoTheTargetAndAShortExactStopIsShortened() {
        val a = animal("dog")
        a.playAnimation(0, "walk", true)
        a.addCommand(CommandStopMove(true, 400.6f, 0.5f))
        a.update(0f)
        // Worked number: asin(0.5) / 3 is about 0.1745, its sine about 0.1736, so the factor is
        // about 0.3264 and the expected duration about 0.163.
        val factor = 0.5f - sin(asin(1f - 0.5f) / 3f)
        assertEquals(0.5f * factor, a.tracks[0]!!.trackDuration, 1e-4f)
        assertTrue(a.runUntil(5f) { a.idle() })
        // The snap ends exactly on 400.6, 0.6 from where the dog stood.
        assertEquals(400.6f, a.actor.worldX)

        // A chicken has no stop clip: the snap waits for its track alone.
        val c = animal("chicken", x = 420.5f)
        c.addCommand(CommandStopMove(true, 420f))
        assertTrue(c.runUntil(5f) { c.idle() })
        assertEquals(420f, c.actor.worldX)
    }

    @Test
    fun waitTracksWaitsForTheTrackThenClearsIt() {
        val a = animal("dog")
        // Track 1 plays the stop clip once; the wait still runs after 0.3 s, then ends and leaves
        // track 1 empty.
        a.playAnimation(1, "walk/stop", false)
        a.addCommand(CommandWaitTracks(arrayOf(1), false))
        a.runUntil(0.3f) { false }
        assertEquals(CommandWaitTracks::class, a.animalClass)
        assertTrue(a.runUntil(1f) { a.idle() })
        assertNull(a.tracks[1])
    }

    @Test
    fun zTransitionTakesTheAnimalToTheNewDepth() {
        val a = animal("grandpa")
        a.actor.setVisible(false)
        a.addCommand(CommandZTransition("swimming/jump_in", "body", 140f, false))
        assertTrue(a.runUntil(5f) { a.idle() })
        assertTrue(a.actor.isVisible)
        assertTrue(abs(a.actor.worldZ - 140f) < 3f, "z ${a.actor.worldZ}")
    }

    @Test
    fun barrierHoldsEachAnimalUntilAllOfTheSceneArrive() {
        val a = animal("dog")
        val b = animal("cat", x = 300f)
        // One shared scene list makes each barrier wait for both animals.
        val scene = mutableListOf<village.life.Animal>(a, b)
        a.animalsInScene = scene
        b.animalsInScene = scene
        a.addCommand(CommandBarrier())
        a.addCommand(CommandPlayAnimation("idle"))
        b.addCommand(CommandGo(Vector2(100f, 100f)))
        b.addCommand(CommandBarrier())
        // After 1 s the cat is still walking from 300 to 100, so the dog stays held at its
        // barrier.
        a.runUntil(1f, b) { false }
        assertEquals(CommandBarrier::class, a.animalClass)
        // The dog's idle clip plays only once the cat has reached its barrier, and then both
        // barriers are released.
        assertTrue(a.runUntil(10f, b) { a.trackNames[0] == "idle" && b.animalClass == null })
        assertTrue(abs(b.actor.worldX - 100f) < 3f)
    }

    @Test
    fun visitGoesBesideTheTargetAndTakesTheBranchThatAcceptsItsFacing() {
        // Branch(3) takes any facing and moves the behavior to state 3.
        val cow = TargetScriptAnimal(land.part.cowActor, 1, listOf(Branch(3)))
        val a = animal("grandma", x = 500f, z = 150f)
        a.behavior.enter(a, 1)
        a.addCommand(CommandVisitTarget(cow))
        assertTrue(a.runUntil(20f) { a.idle() })
        // The grandma comes from the right, so she stands REACH to the right of the cow, at its
        // depth.
        assertEquals(cow.actor.worldX + TargetScriptAnimal.REACH, a.actor.worldX, 3f)
        assertEquals(cow.actor.worldZ, a.actor.worldZ)
        assertEquals(3, a.behavior.currentState())

        val sideways = TargetScriptAnimal(land.part.cowActor, 1, listOf(Branch(2)))
        a.behavior.enter(a, 1)
        a.addCommand(CommandVisitTarget(sideways))
        assertTrue(a.runUntil(20f) { a.idle() })
        // Branch(2) does not accept facing 1, so the state stays 1.
        assertEquals(1, a.behavior.currentState())
    }

    @Test
    fun doneHandsOverToTheNextCommandAndPushedCommandsRunFirstInOrder() {
        val a = animal("dog")
        a.addCommand(CommandSetAnimation("walk"))
        a.addCommand(Wait(1))
        // One update starts CommandSetAnimation and, once that has ended, the Wait.
        a.update(0f)
        assertEquals(Wait::class, a.animalClass)
        val first = CommandFlip(true)
        val second = CommandFlip(false)
        a.addCommand(CommandPlayAnimation("idle"))
        // Pushed while Wait runs: both go ahead of the idle clip, first before second.
        a.pushCommand(first)
        a.pushCommand(second)
        assertEquals(listOf(first, second), a.commands.take(2))
        assertTrue(a.runUntil(2f) { a.trackNames[0] == "idle" })
        // second ran last, so flipped ends false.
        assertFalse(a.flipped)
    }

    @Test
    fun spineTracksCompleteAndQueuedEntriesFollow() {
        val spine = animal("dog").spine
        var completed = 0
        // walk/stop plays once with idle queued behind it.
        spine.setAnimation(0, "walk/stop", false).runOnComplete { completed++ }
        spine.setAnimation(0, "idle", true, true)
        spine.update(0.4f)
        // After 0.4 s walk/stop still plays; after 0.8 s idle has taken over and the completion
        // callback ran exactly once.
        assertEquals("walk/stop", spine.state.getCurrent(0)!!.animationName)
        spine.update(0.2f)
        spine.update(0.2f)
        assertEquals("idle", spine.state.getCurrent(0)!!.animationName)
        assertEquals(1, completed)
        assertFalse(spine.state.hasAnimation("swim"))
    }
}
