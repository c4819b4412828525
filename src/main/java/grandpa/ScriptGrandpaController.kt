/*
 * Grandpa's controller: each start method queues one activity at a path node, most with a count or
 * a duration in seconds. Some add a walk, MoveTo steps, a barrier or Z transitions before the
 * activity. Target visits register with the shared behavior, while the pig chase and the test hand
 * the actor to an episode built on this controller. defaultSkin answers the episodes' request for
 * a skin.
 */
package grandpa

import actor.SpineActor
import animal.command.CommandBarrier
import animal.command.CommandVisitTarget
import animal.command.CommandZTransition
import app.grandpa.GrandpaPigPursuit
import app.grandpa.GrandpaTestbed
import app.grandpa.ScreenController
import dog.ScriptDogController
import mood.Mood
import village.animal.ScriptAnimal
import village.life.VillageStyle

/** Grandpa's controller: his activities about the village, and the episodes it hands him to. */
class ScriptGrandpaController(actor: SpineActor) : ScriptAnimal(actor), ScreenController {

    /**
     * Winter is checked first, so the western region also gets winter in winter; otherwise west
     * gives american and east gives normal.
     */
    override fun defaultSkin() = when {
        landscape().context.state.season.value == "winter" -> "winter"
        landscape().getVillageLandscape().style.region == VillageStyle.Region.WEST -> "american"
        else -> "normal"
    }

    /** Once built, the snowman is recorded in storage and shown. */
    fun startSnowman(duration: Long, then: () -> Unit) = queueActivity(33, "snowman", 0, seconds(duration)) {
        val part = landscape()
        // The build time stored is scene time, not wall-clock time.
        part.landscape.storage.setTimestamp("snowman_build_timestamp", part.context.state.time.value)
        // The snowman spine is loaded only while the part has none, and it stays on the part
        // afterwards.
        if (part.snowmanSpine == null) part.getSceneController().loadSnowmanSpine { part.snowmanSpine = it }.start()
        part.getSceneController().attachSnowmanSpine(part.snowmanSpine)
        then()
    }

    /** Jumps into the pond, swims (or dives like a duck) and climbs out. */
    fun startSwim(duck: Boolean) {
        val bank = path.node(POND).position
        // Example: a bank at Z 200 makes grandpa jump in to Z 240 and climb back out to 200; duck
        // chooses the activity name.
        queueActivity(listOf(goTo(POND), CommandZTransition("swimming/jump_in", "body", bank.values[1] + 40f, false)),
            if (duck) "duck" else "swimming", 2,
            tail = listOf(CommandZTransition("swimming/get_out_of_water", "body", bank.values[1], true)))
    }

    fun startScythe() = queueActivity(27, "scythe", 3)
    fun startSunbathe(count: Int) = queueActivity(8, "sunbathe", count)
    /**
     * MoveTo receives variant plus one, so variant 0 gives MoveTo(1).
     */
    fun startArtist(variant: Int) = queueActivity(listOf(goTo(28), MoveTo(variant + 1)), "artist", 2)
    fun startSpade(count: Int) = queueActivity(25, "spade", count)
    fun startBench(variant: Int) = queueActivity(listOf(goTo(9), MoveTo(variant + 1)), "bench", 2)
    fun startSleigh(count: Int) = queueActivity(35, "sleigh", count)
    fun startFishing(count: Int) = queueActivity(listOf(goTo(POND), MoveTo(1)), "fish", count)
    fun startAxe() = queueActivity(18, "axe", 3)

    /** Kind 1 is the guitar, 2 the balalayka, 3 the book, on the bench. */
    fun startSitActivity(kind: Int, count: Int) = queueActivity(9, listOf("guitar", "balalayka", "book")[kind - 1], count)

    fun startTamburin(count: Int) = queueActivity(11, "tamburin", count)
    fun startKite() = queueActivity(30, "kite", 3)
    fun startYoga(count: Int) = queueActivity(29, "yoga", count)
    fun startSkating(count: Int) = queueActivity(POND, "skating", count)
    fun startSki(count: Int) = queueActivity(36, "ski", count)
    fun startBucket() = queueActivity(16, "bucket", 1)
    fun startWorkout(count: Int) = queueActivity(15, "workout", count)
    fun startTree(count: Int) = queueActivity(20, "tree", count)
    fun startTurns() = queueActivity(listOf(goTo(11), MoveTo(1), MoveTo(2), MoveTo(1)), "turns", 1)
    fun startThinking(count: Int) = queueActivity(17, "thinking", count)
    fun startMushroom(count: Int) = queueActivity(34, "mushroom", count)
    fun startCup(duration: Long) = queueActivity(9, "cup", 0, seconds(duration))

    /** Poses for grandma's painting, once both are in place. */
    fun startPosing(variant: Int, count: Int) = queueActivity(listOf(goTo(POSE), CommandBarrier(), MoveTo(variant + 1)), "posing", count)

    /** Visits the dog and plays with it. */
    fun startDogPlay(dog: SpineActor, duration: Long, then: () -> Unit) {
        // The dog actor must run a ScriptDogController.
        val target = dog.script as ScriptDogController
        // then becomes the activity's action.
        queueActivity(listOf(CommandVisitTarget(target)), "dog_play", 0, seconds(duration), action = then)
        // behavior.enter follows the queueing, as in grandma's milking.
        behavior.enter(this, target.id())
    }

    fun startPigChase() = runSubScript(GrandpaPigPursuit(this, actor))

    fun startTest() = runSubScript(GrandpaTestbed(this, actor, Mood.NORMAL, 1))

    companion object {
        const val POND = 7
        const val POSE = 31
    }
}
