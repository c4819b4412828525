/*
 * Runs a chase in which the grandpa enters from one screen edge and runs a route over either path
 * or fence tiles. The landscape's pig actor is placed 200 units ahead of him on every tick, in the
 * direction he faces. Pig sounds repeat at random intervals. The candidate tile list is chosen
 * once and used both for the route and for the Wait target in onEnter.
 */
package app.grandpa

import actor.SpineActor
import animal.command.CommandPlayAnimation
import command.Idle
import command.Wait
import i5.Direction
import q7.Vector2
import rs.lib.mp.spine.SpineObject
import util.RandomSequence
import kotlin.random.Random

class GrandpaPigPursuit(controller: ScreenController, actor: SpineActor) : GrandpaActor("grandpa_pig_pursuit", controller, actor, 0) {
    private var nextSoundTime: Float = 0f
    /**
     * Lazy, so the coin flip in chooseTileIds happens once, at the route set-up in init, and
     * onEnter later reuses the same list.
     */
    private val candidates: List<Int> by lazy { chooseTileIds() }
    private val spine: SpineObject = landscape().pigActor.spineObject
    private val random = RandomSequence(2)

    init {
        setRoute(landscape().getViewModel().routeFor(candidates))
        // This offset is added to the clamped ground Z in onEnter.
        offset().values[1] = -30f
    }

    private fun chooseTileIds(): List<Int> {
        return if (randomizer().nextBoolean()) landscape().getPathTileIds() else landscape().getFenceTileIds()
    }

    private fun playRunAnimation(actor: SpineActor) {
        spine.setAnimation(0, "run", true)
    }

    override fun onInit() {
        super.onInit()
        landscape().pigActor.whenReady(::playRunAnimation)
    }

    override fun onStart() {
        addCommand(Idle())
    }

    override fun onDispose() {
        super.onDispose()
        // The pig is removed from the container only when it is on a stage.
        if (landscape().pigActor.stage != null) landscape().container.removeChild(landscape().pigActor)
    }

    override fun onEnter() {
        prepareEnter()
        addCommand(CommandPlayAnimation("run"))
        // Gives -1 or 1.
        val direction: Int = randomizer().nextInt(2) * 2 - 1
        val y = 0f
        // Example: direction 1 starts at screen x 0, the left edge; direction -1 starts at the
        // screen's width.
        val x = if (direction > 0) 0f else world().screen().bounds.width()
        val screenStart = Vector2(x, y)
        repeat(5) {
            val clamped = ground().clamp(body.worldPositionXZ)
            body.worldZ = clamped.values[1] + offset().values[1]
            body.screenX = displayParent().globalToLocal(screenStart).values[0]
        }
        // Start off screen on the side the grandpa runs from
        body.worldX = body.worldX - direction * 240f
        facing = Direction.toFacing(direction.toFloat())
        // Running right waits on the last candidate tile id, running left on the first.
        addCommand(Wait(if (direction > 0) candidates.last() else candidates.first()))
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        if (time() > nextSoundTime) {
            playSound("pig" + (random.next(5) + 1) + ".ogg")
            // Random.nextInt(1, 4) adds 1, 2 or 3 to the current time.
            nextSoundTime = time() + Random.nextInt(1, 4)
        }
        // The pig runs ahead of the grandpa
        val actor = landscape().pigActor
        actor.setVisible(true)
        actor.direction = body.direction
        actor.worldPosition = body.worldPosition
        // Facing 2 puts the pig 200 units toward positive X, any other facing 200 units toward
        // negative X.
        if (facing == 2) {
            actor.worldX = actor.worldX + 200f
        }
        else {
            actor.worldX = actor.worldX - 200f
        }
    }
}
