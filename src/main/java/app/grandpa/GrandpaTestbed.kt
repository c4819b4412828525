package app.grandpa

import character.Humanoid
import command.Wait
import geom.Point
import mood.Mood
import scene.SceneActor

class GrandpaTestbed(controller: ScreenController, actor: SceneActor,  mood: Mood, variant: Int) : GrandpaActor("grandpa_testbed", controller, actor, 1) {
    private var level = 1
    init {
        setStandalone(true)
    }

    override fun onInit() {
        super.onInit()

        val firewood = SceneActor(world())
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setSkeletonDir("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnimation("animation")
        firewood.setScale(1f)
        firewood.setOnReady {
            val landscape = landscape()
            // Only added if the landscape was not disposed before the skeleton became ready.
            if (!landscape.disposed) landscape.container().addChild(firewood)
        }
    }

    /**
     * Nothing is queued on start; commands come from onEnter.
     */
    override fun onStart() {}

    override fun onEnter() {
        prepareEnter()
        setupFirewood()
    }

    /**
     * Fixed at 2, so every non-simple entry here uses the pig door track.
     */
    override val trackIndex: Int
        get() = 2

    private fun setupFirewood() {
        setFacing(1)
        stopWalking()
        val animation = "firewood"
        attachProp(0, 2, animation, null, 0f, 1f, Point(0f), Point(-10f, -91f), 0.5f)
        setZOffset(35)

        // Holds prop slot 2, where the firewood was attached, then waits.
        addCommand(Humanoid.HoldProp(2))
        addCommand(Wait(2))
    }
}
