/*
 * Shared base for grandpa characters: it fixes movement tuning at construction, maps walk and
 * transition animations, and picks door entry and exit pairs that pair a character animation with
 * a door part label. playOpen picks a track, asks getOpenAnimation for the pair, sets the entry
 * duration and links the character and door entries. Track 2 also brings out the landscape's pig
 * actor with its own linked entry. setupSkin queues the skeleton change before the skin change, so
 * the skin lands on the loaded skeleton.
 */
package app.grandpa

import actor.SpineActor
import character.Humanoid
import animal.command.Command
import command.Hide
import core.GameSpeed
import mood.MoodAnimations
import rs.lib.mp.spine.SpineObject
import village.life.Animal

/**
 * The constructor's variant goes to Humanoid and also seeds the mutable variant property below,
 * which getCloseAnimation reads.
 */
abstract class GrandpaActor(id: String, val controller: ScreenController, actor: SpineActor, variant: Int) : Humanoid(id, actor, variant) {
    companion object {
        val headPartNames = arrayOf("head_3_2", "head_face", "head_face_back", "head_profil", "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back")
        val nakedSkinNames = arrayOf("naked_flowers", "naked_gray", "naked_strip")
    }

    /**
     * In getCloseAnimation, 1 picks exitAnimations()[0], 2 picks [1] and any other value picks
     * [2].
     */
    var variant: Int = variant
    /**
     * Null makes SkinChange fall back to controller.defaultSkin().
     */
    protected var skinName: String? = null
        protected set
    /**
     * Only SkeletonChange.start sets this, and only to true.
     */
    protected var skeletonLoaded: Boolean = false
    /**
     * SkeletonChange appends ".skel", so the default loads "grandpa.skel".
     */
    protected var skeletonName: String = "grandpa"
        protected set

    /**
     * This is the same landscape pig actor that GrandpaPigPursuit moves, so hiding or showing it
     * here affects every user of it.
     */
    private val pigActor: SpineActor = landscape().pigActor

    /**
     * Read through pigActor on each access rather than cached.
     */
    private val spine: SpineObject
        get() = pigActor.spineObject

    init {
        this.setInertia(Animal.Inertia.NO_INERTIA)
        actor.setLayerMode(1)
        setBodyWidth(50.0f)
        setRunSpeedFactor(2.2f)
        setTurnSpeed(5.0f)
        setWalkSpeed(54.687496f)
        setSlowWalkSpeed(17.187498f)
        setStepLength(10.937499f)
        setOccludedAlpha(0.6f)
    }

    protected fun playUmbrellaAnimation() {
        playPropAnimation("umbrella", "animation", 1.0f)
    }

    /**
     * Stopping from walk, run, exit, umbrella, joy or stretch animations maps to "rotation/0", and
     * a non-stopping "walk/from_45" maps to "rotation/from_45". The other combination for each of
     * these names returns null. Any other name goes to the base class.
     */
    override fun mapWalkAnimation(walkAnim: String, stop: Boolean): String? {
        return when {
            walkAnim == "walk/0" || walkAnim == "walk/45" || walkAnim == "run/run" || walkAnim in MoodAnimations.exitAnimations() -> {
                if (stop) "rotation/0" else null
            }
            walkAnim == "umbrella/start_left" -> if (stop) "rotation/0" else null
            walkAnim == "umbrella/end_left" -> if (stop) "rotation/0" else null
            walkAnim == "joy/joy_jump" -> if (stop) "rotation/0" else null
            walkAnim == "stretch" -> if (stop) "rotation/0" else null
            walkAnim == "walk/from_45" -> if (!stop) "rotation/from_45" else null
            else -> super.mapWalkAnimation(walkAnim, stop)
        }
    }

    /**
     * Returns (character animation, door part label). Tracks 1 and 2 are used only for non-simple
     * entries whose skeleton has the matching entry animation. For example, track 2 on a skeleton
     * without entryAnimations()[5] falls through to entryAnimations()[1], or [2] if [1] is
     * missing, paired with "open_home_in".
     */
    override fun getOpenAnimation(track: Int): Pair<String, String> {
        if (!isSimpleEntry()) {
            when (track) {
                1 -> {
                    if (skeletonObject().state.hasAnimation(MoodAnimations.entryAnimations()[0]))
                        return Pair(MoodAnimations.entryAnimations()[0], "open_home_in_scene")
                }
                2 -> {
                    if (skeletonObject().state.hasAnimation(MoodAnimations.entryAnimations()[5]))
                        return Pair(MoodAnimations.entryAnimations()[5], "open_scene_pig2")
                }
            }
        }
        val toonAnimation = if (skeletonObject().state.hasAnimation(MoodAnimations.entryAnimations()[1])) MoodAnimations.entryAnimations()[1] else MoodAnimations.entryAnimations()[2]
        return Pair(toonAnimation, "open_home_in")
    }

    /**
     * Example: variant 2 with exitAnimations()[1] present gives that animation with
     * "open_home_out_sad" if the door has that part, else "open_home_out". Without it, "home_out"
     * is used and the label is "open_home_out".
     */
    override fun getCloseAnimation(flipped: Boolean): Pair<String, String> {
        val closeAnimation = (skeletonObject().state.let {
            val candidate = when (variant) {
                1 -> MoodAnimations.exitAnimations()[0]
                2 -> MoodAnimations.exitAnimations()[1]
                else -> MoodAnimations.exitAnimations()[2]
            }
            if (it.hasAnimation(candidate)) candidate else "home_out"
        })
        val preferredPartLabel = when (closeAnimation) {
            MoodAnimations.exitAnimations()[0] -> "open_home_out_happy"
            MoodAnimations.exitAnimations()[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        val defaultPartLabel = "open_home_out"
        val partName = if (landscape().doorController.hasPart(preferredPartLabel)) preferredPartLabel else defaultPartLabel
        return Pair(closeAnimation, partName)
    }

    /**
     * A fresh value from 0 to 2 on each read; subclasses may override it.
     */
    protected open val trackIndex: Int get() = randomizer().nextInt(3)

    /**
     * A zero duration makes "umbrella/end_left" start without blending from the current animation.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return when (next) {
            "umbrella/end_left" -> 0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    override fun playOpen(willBeVisible: Boolean) {
        facing = 1
        stopWalking()
        // Simple entries always use track 0, which skips the special cases in getOpenAnimation.
        val selectedTrack = if (isSimpleEntry()) 0 else trackIndex
        val openAnimation = getOpenAnimation(selectedTrack)
        this.setEntryDuration(when (selectedTrack) {
            1 -> 3f
            // 286 / 30 evaluates to about 9.53.
            2 -> 286 / 30f
            else -> 1f
        })
        val toonEntry = playAnimation(0, openAnimation.first, false, willBeVisible)
        val doorEntry = landscape().doorController.playPart(openAnimation.second, scale)
        // The character and door entries are linked only if both calls returned an entry.
        if (toonEntry != null && doorEntry != null) syncedEntries().add(Pair(toonEntry, doorEntry))
        // The pig comes out of the door together with the grandpa
        if (selectedTrack == 2) {
            pigActor.setVisible(true)
            pigActor.direction = 2
            pigActor.setFlipX(false)
            pigActor.worldX = body.worldX
            pigActor.worldY = body.worldY
            // Placed one unit above the door actor in Z; checkNotNull throws IllegalStateException
            // if the door has no actor.
            pigActor.worldZ = checkNotNull(landscape().doorController.actor()).worldZ + 1f
            spine.setPlaying(true)
            // nextInt(3, 6) returns 3, 4 or 5, so the sound is pig3.ogg to pig5.ogg.
            val index = randomizer().nextInt(3, 6)
            // 120 * 1000L / 30L evaluates to 4000.
            playSoundDelayed(120 * 1000L / 30L, "pig" + index + ".ogg")
            val pigAnimationName = listOf("scene/open_door", "scene/open_door2").random()
            val pigEntry = spine.setAnimation(0, pigAnimationName, false, true)
            // Using the character's scale keeps the pig's animation speed matched to the
            // grandpa's.
            pigEntry.setTimeScale(scale)
            // The pig hides itself once its door animation finishes.
            pigEntry.runOnComplete {
                pigActor.setVisible(false)
            }
            if (toonEntry != null) syncedEntries().add(Pair(toonEntry, pigEntry))
            spine.update(0f)
        }
        landscape().doorController.play("idle", 1f, true)
    }


    /**
     * The pig and umbrella belong to this character's scene, so neither is left showing after a
     * hide.
     */
    override fun onHide() {
        super.onHide()
        pigActor.setVisible(false)
        detachProp("umbrella")
    }

    override fun setupSkin() {
        super.setupSkin()
        addCommand(SkeletonChange(skeletonName))
        addCommand(SkinChange(skinName))
    }

    /**
     * Only while the door script is the active behaviour: a missing track 0 entry hides the pig
     * and switches to Hide, and a finished entry only hides the pig.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (this.animalClass == Humanoid.DoorScript::class) {
            val entry = tracks[0]
            when {
                entry == null -> {
                    pigActor.setVisible(false)
                    switchCommand(Hide())
                }
                entry.isComplete -> pigActor.setVisible(false)
            }
        }
    }

    /**
     * Example: a speed factor of 1 gives 1.3; this value is also the door part's and the pig's
     * time scale.
     */
    override val scale: Float get() = GameSpeed.factor() * 1.3f

    /**
     * Leaving the water or an exit animation for "walk/0" inserts "walk/start" first; other
     * targets from those states get no transition.
     */
    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        return when {
            cur == "swimming/get_out_of_water" -> if (next == "walk/0") arrayOf("walk/start") else null
            cur in MoodAnimations.exitAnimations() -> if (next == "walk/0") arrayOf("walk/start") else null
            else -> super.getTransitionAnims(cur, next)
        }
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        return if (name == "walk/start") 0.75f else super.getAnimationSpeed(track, name)
    }


    /**
     * Loads the skeleton file, refreshes the character and finishes within start, so commands
     * queued after it see the new skeleton.
     */
    inner class SkeletonChange(skeleton: String) : Command() {

        override val commandName: String = "skeleton($skeleton)"
        private val skelName: String = skeleton

        override fun start() {
            // Clears the stored name for track 0, since it refers to the previous skeleton.
            this@GrandpaActor.trackNames[0] = ""
            this@GrandpaActor.skeletonObject().setSkeleton(skelName + ".skel")
            this@GrandpaActor.refreshSkeleton()
            this@GrandpaActor.skeletonLoaded = true
            finish()
        }
    }

    /**
     * The skin name is resolved when the command is built, so a null falls back to the default
     * skin at queue time, not at start.
     */
    inner class SkinChange(skin: String?) : Command() {

        override val commandName: String
            get() = "skin($skinName)"
        private val skinName = skin ?: controller.defaultSkin()

        override fun start() {
            this@GrandpaActor.skeletonObject().skeleton.setSkin(skinName)
            // Resets to the setup pose so the new skin's attachments show at once.
            this@GrandpaActor.skeletonObject().skeleton.setToSetupPose()
            // The tint is on only for skin names that contain "winter".
            this@GrandpaActor.setWinterTint(skinName.contains("winter"))
            finish()
        }
    }

    /**
     * Every slot returned by MoodAnimations.tintSlots() gets the same eight-value transform; only
     * its fourth value changes, 1 for winter and 0 otherwise.
     */
    protected fun setWinterTint(winter: Boolean) {
        val a = if (winter) 1f else 0f
        val colorTransform = floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f)
        MoodAnimations.tintSlots().forEach {
            this@GrandpaActor.skeletonObject().setSlotColorTransform(it, colorTransform)
        }
    }

    override fun onInit() {
        super.onInit()
        // Registers an empty ready callback on the shared pig actor.
        pigActor.whenReady {
            // do nothing
        }
    }

    /**
     * Plays "stretch" once on track 0 and hands later updates of track 0 to
     * simpleStateUpdateWaitTrack.
     */
    inner class StretchAction : Command() {

        override val commandName: String = "stretch"

        override fun update2(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

        override fun start() {
            this@GrandpaActor.body.setVisible(true)
            this@GrandpaActor.playAnimation(0, "stretch", false)
        }
    }

    inner class UmbrellaOpenAction : Command() {

        override val commandName: String = "umbrellaOpen"

        override fun update2(dt: Float) {
            // The umbrella prop is attached from the callback given to simpleStateUpdateWaitTrack,
            // not in start.
            simpleStateUpdateWaitTrack(0, dt) {
                showUmbrella(this@GrandpaActor)
            }
        }

        private fun showUmbrella(c: GrandpaActor) {
            c.attachProp(0, 0, "umbrella", null, 0f, 0.93f)
        }

        override fun start() {
            this@GrandpaActor.body.setVisible(true)
            this@GrandpaActor.playAnimation(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAction : Command() {

        override val commandName: String = "umbrellaClose"

        override fun update2(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

        /**
         * The prop is removed before "umbrella/end_left" plays, and that animation starts with no
         * blend (see getTransitionDuration).
         */
        override fun start() {
            this@GrandpaActor.body.setVisible(true)
            this@GrandpaActor.detachProp("umbrella")
            this@GrandpaActor.playAnimation(0, "umbrella/end_left", false)
        }
    }

}
