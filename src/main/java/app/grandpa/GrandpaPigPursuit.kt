package app.grandpa

import command.Idle
import command.PlayAnimation
import command.Wait
import core.Directions
import geom.Point
import rs.lib.mp.spine.SpineObject
import scene.SceneActor
import util.RandomSequence
import kotlin.random.Random

class GrandpaPigPursuit(controller: ScreenController, actor: SceneActor) : GrandpaActor("grandpa_pig_pursuit", controller, actor, 0) {
    companion object

    private var nextSoundTime: Float = 0f
    /**
     * Chosen once, on first use in init, so the route and the later wait use the same list.
     */
    private val candidates: List<Int> by lazy { choosePrecondition() }
    private val spine: SpineObject = landscape().pigActor().spineObject()
    private val random = RandomSequence(2)

    init {
        setRoute(landscape().viewModel().routeFor(candidates))
        offset().coords()[1] = -30f
    }

    private fun choosePrecondition(): List<Int> {
        return if (randomizer().nextBoolean()) landscape().pathTileIds() else landscape().fenceTileIds()
    }

    private fun playRunAnimation(actor: SceneActor) {
        spine.setAnimation(0, "run", true)
    }

    override fun onInit() {
        super.onInit()
        landscape().pigActor().setOnReady(::playRunAnimation)
    }

    override fun onStart() {
        addCommand(Idle())
    }

    override fun onDispose() {
        super.onDispose()
        // Removed only if the pig is still on stage.
        if (landscape().pigActor().getStage() != null) landscape().container().removeChild(landscape().pigActor())
    }

    override fun onEnter() {
        prepareEnter()
        addCommand(PlayAnimation("run"))
        // Direction is -1 or 1.
        val direction: Int = randomizer().nextInt(2) * 2 - 1
        val y = 0f
        // Starts at the left edge when moving right, at the screen width when moving left.
        val x = if (direction > 0) 0f else world().screen().bounds.width()
        val p1 = Point(x, y)
        repeat(5) {
            val dist = ground().clamp(body.getWorldPositionXZ())
            body.setWorldZ(dist.coords()[1] + offset().coords()[1])
            body.setScreenX(displayParent().globalToLocal(p1).coords()[0])
        }
        // Start off screen on the side the grandpa runs from
        body.setWorldX(body.getWorldX() - direction * 240f)
        setFacing(Directions.fromSign(direction))
        // The wait comes from the last tile id when moving right, the first when moving left.
        addCommand(Wait(if (direction > 0) candidates.last() else candidates.first()))
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        if (time() > nextSoundTime) {
            playSound("pig" + (random.next(5) + 1) + ".ogg")
            // Random.nextInt(1, 4) gives 1, 2 or 3 until the next sound.
            nextSoundTime = time() + Random.nextInt(1, 4)
        }
        // The pig runs ahead of the grandpa
        val actor = landscape().pigActor()
        actor.setVisible(true)
        actor.setDirection(body.getDirection())
        actor.setWorldPosition(body.getWorldPosition())
        // Facing 2 puts the pig 200 units toward +x, any other facing 200 toward -x.
        if (facing() == 2) {
            actor.setWorldX(actor.getWorldX() + 200f)
        }
        else {
            actor.setWorldX(actor.getWorldX() - 200f)
        }
    }
}
