/*
 * Standalone grandpa set-up whose non-simple door entries always use track 2, so the pig comes out
 * with him. The base class always gets variant 1, whatever variant is passed. onInit builds a
 * hidden firewood actor and adds it to the landscape container once it is ready. onEnter attaches
 * a firewood prop and queues holding it, then a wait.
 */
package app.grandpa

import character.Humanoid
import command.Wait
import actor.SpineActor
import mood.Mood
import q7.Vector2

class GrandpaTestbed(controller: ScreenController, actor: SpineActor,  mood: Mood, variant: Int) : GrandpaActor("grandpa_testbed", controller, actor, 1) {
    private var level = 1
    private var firewood: SpineActor? = null
    init {
        setStandalone(true)
    }

    override fun onInit() {
        super.onInit()

        // This local shadows the property; it is stored in the property below so onDispose can
        // dispose it.
        val firewood = SpineActor(world())
        firewood.setVisible(false)
        firewood.name = "firewood"
        firewood.setSkeletonDir("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnimation("animation")
        this.firewood = firewood
        firewood.scale = 1f
        firewood.whenReady {
            val landscape = landscape()
            // The landscape may have been disposed before the firewood finished loading, in which
            // case it is not added.
            if (!landscape.isDisposed) landscape.container.addChild(firewood)
        }
    }

    override fun onDispose() {
        super.onDispose()
        firewood?.dispose()
    }

    override fun onStart() {}

    override fun onEnter() {
        prepareEnter()
        setupFirewood()
    }

    override val trackIndex: Int
        get() = 2

    private fun setupFirewood() {
        facing = 1
        stopWalking()
        val animation = "firewood"
        attachProp(0, 2, animation, null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
        // Applied after the prop is attached and before the hold and wait commands are queued.
        setZOffset(35)

        addCommand(Humanoid.HoldProp(2))
        addCommand(Wait(2))
    }
}
