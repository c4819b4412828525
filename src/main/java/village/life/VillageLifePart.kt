/*
 * Runs the animated village scene: it loads the static prop spines, builds the characters and
 * their behaviour scripts on attach, reacts to wind, weather and season changes, and tears
 * everything down again. The lifecycle runs in this order: createLoadTask binds the door, well,
 * stump, tree and tree-add spines, plus the snowman spine when wanted; doAttach creates a native
 * spine manager; doAfterAttach subscribes to events, creates controllers and actors, and attaches
 * the props; doDetach and doDispose then undo this. Sky changes drive tree sway and storm particle
 * animations, weather changes add or remove a rain effect, and season changes refresh the chicken
 * flock. Debug keys and text commands start single scripts on the actors, and listeners exposed
 * through getters cycle character skins.
 */
package village.life

import actor.SpineActor
import builder.SpineBuilder
import cat.ScriptCatController
import chicken.ChickenFlock
import contextchange.LandscapeContextDelta
import cow.ScriptCowController
import dog.ScriptDogController
import effects.EffectQueue
import grandma.GrandmaSubScript
import grandma.ScriptGrandmaController
import grandpa.GrandpaSequenceScript
import grandpa.ScriptGrandpaController
import graph.NodeGraph
import horse.ScriptHorseController
import i5.Direction
import math.MathUtil
import math.Rgba
import props.BenchController
import props.DoorController
import q7.Vector2
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorSupport
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.KeyboardEvent
import rs.lib.mp.spine.SpineObject
import runtime.SpineRuntime
import scene.LandscapePart
import sound.SoundPlayer
import sound.SoundPlayerFactory
import tractor.ScriptTractorController
import util.DebugFlags
import util.NumberUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * The lateinit actors and controllers are valid only from doAfterAttach until detach. Only
 * catActor and grandmaActor are checked with isInitialized before use, so the others must have
 * been created before they are touched.
 */
class VillageLifePart(landscape: VillageLandscape, path: String) : LandscapePart(landscape, path) {
    lateinit var grandpaActor: SpineActor
    /**
     * Handle of the native spine manager created in doAttach; 0 means none is held.
     */
    private var spineManagerId: Long = 0

    lateinit var grandmaActor: SpineActor
    lateinit var catActor: SpineActor
    lateinit var horseActor: SpineActor
    lateinit var cowActor: SpineActor
    lateinit var pigActor: SpineActor
    lateinit var treeActor: SpineActor
    private lateinit var tractorActor: SpineActor
    lateinit var dogActor: SpineActor

    /**
     * The prop spines are set by the bind functions when their loads finish and stay null until
     * then; snowmanSpine also stays null when the snowman is not loaded.
     */
    private var doorSpine: SpineObject? = null

    private var wellSpine: SpineObject? = null

    private var stumpSpine: SpineObject? = null

    private var treeSpine: SpineObject? = null
    private var treeAddSpine: SpineObject? = null

    var snowmanSpine: SpineObject? = null

    lateinit var chickenFlock: ChickenFlock

    lateinit var doorController: DoorController

    lateinit var benchController: BenchController

    /**
     * Only ever incremented; the horse listener reduces it modulo 4 when reading it.
     */
    private var horseSkinIndex = 0

    private var grandpaSkinIndex = 0

    private val sceneController: VillageSceneController = VillageSceneController(this)
    private val effectQueue = EffectQueue()
    private var contentFactory: VillageContentFactory = VillageContentFactory(this)
    /**
     * Created on first access, which is doAttach's setPlay or onEnabledChanged; doDispose disposes
     * it.
     */
    val soundPlayer: SoundPlayer by lazy { SoundPlayerFactory.create(soundManager) }
    private val landscapeView = VillageLandscapeView(landscape)

    /**
     * Node ids in the landscape view graph; findClosestFenceTile reads their positions through
     * getViewModel.
     */
    private val fenceTileIds = listOf(24, 5, 0, 23, 1, 21, 22)
    private val pathTileIds = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    private val spineBuilder: SpineBuilder = SpineBuilder(this)

    /**
     * Name of the storm animation onSkyChange last started on the tree-add spine, or empty when
     * none runs; comparing against it keeps a steady wind from restarting the animation.
     */
    private var currentWeatherAnim: String = ""

    /**
     * Lazy, so the landscape region is read on the first skin tap, not at construction.
     */
    private val grandpaSkins: List<String> by lazy {
        createGrandpaSkins(landscape)
    }

    private val grandpaSkinListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent>() {
        override fun onEvent(value: InteractionEvent) {
            // Taps while detached are ignored, because the actors may not exist then.
            if (!isAttached) return
            // The index advances before it wraps, so the first tap shows index 1; with the five
            // western skins, taps cycle 1, 2, 3, 4, 0.
            grandpaSkinIndex++
            grandpaSkinIndex = grandpaSkinIndex % grandpaSkins.size
            grandpaActor.spineObject.skeleton.setSkin(grandpaSkins[grandpaSkinIndex])
            // Reapplies the setup pose so bones and slots start from the defaults under the new
            // skin.
            grandpaActor.spineObject.skeleton.setToSetupPose()
        }
    }

    private val grandmaSkins: List<String> by lazy {
        createGrandmaSkins(landscape)
    }

    private var grandmaSkinIndex = 0

    private val grandmaSkinListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent>() {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            grandmaSkinIndex++
            grandmaSkinIndex = grandmaSkinIndex % grandmaSkins.size
            grandmaActor.spineObject.skeleton.setSkin(grandmaSkins[grandmaSkinIndex])
            grandmaActor.spineObject.skeleton.setToSetupPose()
        }
    }


    private val horseSkinListener: EventListener<InteractionEvent> = object : EventListener<InteractionEvent>() {
        override fun onEvent(value: InteractionEvent) {
            if (!isAttached) return
            var obj = horseActor.spineObject
            // Uses the value before the increment, so taps go white, grey, brown, black and then
            // repeat.
            when (horseSkinIndex++ % 4) {
                0 -> obj.skeleton.setSkin("white")
                1 -> obj.skeleton.setSkin("grey")
                2 -> obj.skeleton.setSkin("brown")
                3 -> obj.skeleton.setSkin("black")
            }
            obj.skeleton.setToSetupPose()
        }
    }

    private val weatherController = VillageWeatherController(this)

    /**
     * Each name must be a skin in the grandpa skeleton; the list size sets the length of the tap
     * cycle.
     */
    private fun createGrandpaSkins(landscape: VillageLandscape): List<String> {
        return if (landscape.style.region == VillageStyle.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    private fun createGrandmaSkins(landscape: VillageLandscape): List<String> {
        return if (landscape.style.region == VillageStyle.Region.WEST) {
            listOf("american", "swim", "winter")
        } else {
            listOf("russian", "swim", "winter")
        }
    }

    /**
     * Called only from doDetach. It disposes each actor at most once and skips any already
     * disposed, so actors this sequence may already have reached are not disposed twice.
     */
    private fun disposeActors() {
        chickenFlock.dispose()
        container.disposeChildren()
        if (!dogActor.isDisposed) {
            dogActor.dispose()
        }
        if (::catActor.isInitialized && !catActor.isDisposed) {
            catActor.dispose()
        }
        if (!horseActor.isDisposed) {
            horseActor.dispose()
        }
        if (!cowActor.isDisposed) {
            cowActor.dispose()
        }
        if (!pigActor.isDisposed) {
            pigActor.dispose()
        }
        if (!tractorActor.isDisposed) {
            tractorActor.dispose()
        }
        if (::grandmaActor.isInitialized && !grandmaActor.isDisposed) {
            grandmaActor.dispose()
        }
        if (!grandpaActor.isDisposed) {
            grandpaActor.dispose()
        }
    }

    /**
     * Turns the context wind speed into tree sway and storm particles. The sway is the alpha of
     * track 1 on the tree spine, and the storm animation runs on track 0 of the tree-add spine,
     * chosen by season and strength band. A missing spine, track or holder actor ends the update
     * early, and the storm part is then skipped.
     */
    private fun onSkyChange(e: DeltaEvent?) {
        val signum = sign(landscape.context.windSpeed)
        val abs = abs(landscape.context.windSpeed)
        // Squared wind speed scaled and clamped to 0..1
        val windSpeed = min(max(0.6125f * (abs * abs) / 137.8125f, 0.0f), 1.0f)
        val treeSpine = getTreeSpine() ?: return
        val trackEntry = treeSpine.state.getCurrent(1) ?: return
        // The sign is opposite to the wind's: a positive raw wind of 10 gives an alpha of about
        // -0.444.
        trackEntry.alpha = -signum * windSpeed
        val treeAddActor = container.getChildByName("tree_add_spn") as? Actor ?: return
        val smallTreeSpine = this.treeAddSpine ?: return
        // Mirrors the particle holder to face the wind: direction 1 for positive wind, and 2
        // otherwise, including calm, where the sign is 0.
        treeAddActor.direction = if (signum > 0.0f) 1 else 2
        // A var, because starting a new band replaces it with the freshly set entry.
        var treeAddEntry = smallTreeSpine.state.getCurrent(0)
        // Bands on the 0..1 speed are: none below 0.2, then thresholds at 0.333 and 0.666. For
        // example, a raw wind of 10 gives 0.6125*100/137.8125 ≈ 0.444 and the second animation,
        // while any raw wind of 15 or more gives 1.0 and the third.
        val name = if (landscape.context.state.season.value == "winter") {
            if (windSpeed < 0.2f) {
                ""
            } else if (windSpeed < 0.333f) {
                "winter_storm_snow"
            } else if (windSpeed < 0.666f) {
                "winter_storm_snow2"
            } else {
                "winter_storm_snow3"
            }
        } else {
            if (windSpeed < 0.2f) {
                ""
            } else if (windSpeed < 0.333f) {
                "autumn_storm_leaf"
            } else if (windSpeed < 0.666f) {
                "autumn_storm_leaf2"
            } else {
                "autumn_storm_leaf3"
            }
        }
        // With no band, the running animation is not replaced; it just stops looping and plays
        // out, and the band is forgotten so that a rising wind starts it again.
        if (name == "") {
            // Null when nothing is playing on track 0.
            treeAddEntry?.loop = false
            currentWeatherAnim = name
        } else {
            if (currentWeatherAnim != name) {
                currentWeatherAnim = name
                treeAddEntry = smallTreeSpine.state.setAnimation(0, name, true)
            }
        }
        // Applied to the current entry on every call, even in the empty band, so a fading
        // animation still follows the wind; the rate is 0.35 plus 1.2 times MathUtil.normalize of
        // the speed over 0.2..1.0.
        treeAddEntry?.setTimeScale(0.35f + 1.2f * MathUtil.normalize(windSpeed, 0.2f, 1.0f))
    }

    /**
     * Does nothing for a null or already disposed spine, so doDispose can pass every prop field
     * unconditionally.
     */
    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    /**
     * Adds a rain entry only when rain is falling and none is queued, so repeated weather events
     * do not stack entries; any precipitation that is not rain removes the entry.
     */
    private fun onWeatherChange(e: Any?) {
        if (context.state.weather.current.precipitation.isRain) {
            if (!effectQueue.contains("rain")) {
                effectQueue.add(EffectQueue.Entry("rain", null), 8000)
            }
        } else {
            effectQueue.remove("rain")
        }
    }

    /**
     * checkNotNull throws if the load delivered no spine; only the snowman binding accepts null.
     */
    private fun bindDoorSpine(spine: SpineObject?) {
        this.doorSpine = checkNotNull(spine)
    }

    /**
     * Takes a loaded spine out of its holder actor and gives the holder an empty DisplayObject as
     * content, so the spine is not part of the actor disposal that follows in disposeActors;
     * doDispose disposes it instead. Does nothing if the holder is missing, not an Actor or
     * already disposed, or if the spine was never loaded.
     */
    private fun detachSpine(actor: DisplayObject?, spine: SpineObject?) {
        val holder = actor as? Actor ?: return
        if (holder.isDisposed || spine == null) {
            return
        }
        holder.removeChild(spine)
        holder.content = DisplayObject()
    }

    private fun bindWellSpine(spine: SpineObject?) {
        this.wellSpine = checkNotNull(spine)
    }

    private fun bindStumpSpine(spine: SpineObject?) {
        this.stumpSpine = checkNotNull(spine)
    }

    private fun bindTreeSpine(spine: SpineObject?) {
        this.treeSpine = checkNotNull(spine)
    }

    private fun bindTreeAddSpine(spine: SpineObject?) {
        this.treeAddSpine = checkNotNull(spine)
    }

    private fun bindSnowmanSpine(spine: SpineObject?) {
        this.snowmanSpine = spine
    }

    /**
     * True when the stored build timestamp is at most one week before the scene's current time;
     * both createLoadTask and doAfterAttach use this rule for the snowman.
     */
    private fun isSnowmanBuildRecent(): Boolean {
        val timeNow = context.state.time.value
        // One week in milliseconds
        return (timeNow - landscape.storage.getTimestamp("snowman_build_timestamp") <= 604800000L)
    }

    /**
     * Collects one load per prop, and each load hands its spine to a bind function. The snowman
     * load is added only when a build is recent or a debug flag asks for it. The composite task is
     * started here before it is returned.
     */
    override fun createLoadTask(): Task {
        val task = CompositeTask()
        task.add(sceneController.loadDoorSpine { bindDoorSpine(it) })
        task.add(sceneController.loadWellSpine { bindWellSpine(it) })
        task.add(sceneController.loadStumpSpine { bindStumpSpine(it) })
        task.add(sceneController.loadTreeSpine { bindTreeSpine(it) })
        task.add(sceneController.loadTreeAddSpine { bindTreeAddSpine(it) })
        if (isSnowmanBuildRecent() || DebugFlags.showSnowman || DebugFlags.testMode) {
            task.add(sceneController.loadSnowmanSpine { bindSnowmanSpine(it) })
        }
        task.start()
        return task
    }

    /**
     * Undoes doAfterAttach. Controllers detach first, spines leave their holders before the actors
     * are disposed, and the three subscriptions are removed. Removing this::onX works because
     * bound references to the same function and receiver compare equal.
     */
    override fun doDetach() {
        log("=== LifePart.doDetach()")
        doorController.detach()
        contentFactory.detach()

        // clear door spine attached to door actor
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), treeAddSpine)
        // The snowman holder is searched recursively, while the other holders are looked up among
        // the container's direct children.
        detachSpine(container.getChildByNameOrNullRecursive("snowman_spn"), snowmanSpine)
        disposeActors()
        landscape.context.onChange.remove(this::onLandscapeContextChange)
        landscape.view.sky.onChange.remove(this::onSkyChange)
        landscape.view.state.weather.onChange.remove(this::onWeatherChange)
        effectQueue.clear()
        effectQueue.dispose()
        log("=== ~LifePart.doDetach()")
    }

    /**
     * Throws if the part is already disposed. It disposes the prop spines kept alive by
     * detachSpine and the sound player, then the base part, and only after that checks and
     * destroys the native spine manager and resets the id to 0.
     */
    override fun doDispose() {
        log("=== LifePart.doDispose()")
        if (isDisposed) throw IllegalStateException("LifePart is already disposed")
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        disposeSpine(snowmanSpine)
        soundPlayer.dispose()
        super.doDispose()

        // check throws IllegalStateException when the bridge reports the manager inconsistent, and
        // in that case the manager is not destroyed.
        check(SpineRuntime.bridge.checkConsistency(spineManagerId))
        SpineRuntime.bridge.api.destroySpineManager(spineManagerId)
        spineManagerId = 0
    }

    override fun doAttach() {
        // Syncs sound playback with the part's current play state on every attach.
        soundPlayer.setPlay(isPlay)
        // Paired with destroySpineManager in doDispose; a manager from an earlier attach is destroyed
        // first.
        if (spineManagerId != 0L) SpineRuntime.bridge.api.destroySpineManager(spineManagerId)
        spineManagerId = SpineRuntime.bridge.api.createSpineManager()
    }

    /**
     * Debug key handler: only events whose action is 0 are handled, and each mapped key code
     * passes one of the command names listed in runCommand to executeCommand.
     */
    override fun onTestKey(e: KeyboardEvent) {
        if (e.action != 0) return

        // Debug shortcuts by key code
        when (e.keyCode) {
            31 -> {
                executeCommand("test_cat")
            }

            32 -> {
                executeCommand("test_dog")
            }

            35 -> {
                executeCommand("test_grandpa")
            }

            36 -> {
                executeCommand("test_horse")
            }

            41 -> {
                executeCommand("test_grandma")
            }

            51 -> {
                executeCommand("test_cow")
            }

            8 -> executeCommand("1")
            9 -> executeCommand("2")
            10 -> executeCommand("3")
            11 -> executeCommand("4")

            else -> {}
        }
    }

    /**
     * Pauses or resumes sound together with the part.
     */
    override fun onEnabledChanged(enabled: Boolean) {
        soundPlayer.setPlay(enabled)
    }


    /**
     * Returns false when detached, when debugging is off and grandpa has no script, for a null
     * command, or for an unknown name; otherwise it returns true after starting the matching
     * activity. Most branches cast an actor's script to its controller type, so that actor must
     * already be running that controller.
     */
    override fun runCommand(command: String?): Boolean {
        if (!isAttached) return false
        if (!DebugFlags.enabled && grandpaActor.script == null) return false
        if (command == null) return false
        when (command) {
            "1" -> {
                log("1")
                var script = grandpaActor.script as ScriptGrandpaController
                script.runSubScript(GrandpaSequenceScript(script, grandpaActor))
            }

            "2" -> {
                log("2")
            }

            "snowman" -> (grandpaActor.script as ScriptGrandpaController).startSnowman(n3.y_2.d(3)) {
            }
            "swim" -> (grandpaActor.script as ScriptGrandpaController).startSwim(false)
            "scythe" -> (grandpaActor.script as ScriptGrandpaController).startScythe()
            "sunbathe" -> (grandpaActor.script as ScriptGrandpaController).startSunbathe(1)
            "artist" -> (grandpaActor.script as ScriptGrandpaController).startArtist(0)
            "spade" -> (grandpaActor.script as ScriptGrandpaController).startSpade(1)
            "bench" -> (grandpaActor.script as ScriptGrandpaController).startBench(0)
            "sleigh" -> (grandpaActor.script as ScriptGrandpaController).startSleigh(1)
            "fish" -> (grandpaActor.script as ScriptGrandpaController).startFishing(1)
            "axe" -> (grandpaActor.script as ScriptGrandpaController).startAxe()
            "milk" -> (grandmaActor.script as ScriptGrandmaController).startMilking(2)
            "balalayka" -> (grandpaActor.script as ScriptGrandpaController).startSitActivity(2, 1)
            "guitar" -> (grandpaActor.script as ScriptGrandpaController).startSitActivity(1, 1)
            "tamburin" -> (grandpaActor.script as ScriptGrandpaController).startTamburin(1)
            "kite" -> (grandpaActor.script as ScriptGrandpaController).startKite()
            "yoga" -> (grandpaActor.script as ScriptGrandpaController).startYoga(1)
            "skating" -> (grandpaActor.script as ScriptGrandpaController).startSkating(1)
            "ski" -> (grandpaActor.script as ScriptGrandpaController).startSki(1)
            "dog_play" -> (grandpaActor.script as ScriptGrandpaController).startDogPlay(dogActor, n3.y_2.d(3)) {
            }
            "dog" -> {
                (dogActor.script as ScriptDogController).startActivity()
            }
            "bucket" -> (grandpaActor.script as ScriptGrandpaController).startBucket()
            "duck" -> (grandpaActor.script as ScriptGrandpaController).startSwim(true)
            "grandma" -> {
                // The guard makes the command do nothing, rather than throw
                // UninitializedPropertyAccessException, before grandmaActor is assigned.
                if (::grandmaActor.isInitialized) {
                    (grandmaActor.script as ScriptGrandmaController).startActivity()
                }
            }
            "mona" -> (grandmaActor.script as ScriptGrandmaController).startMona(n3.y_2.d(3)) {
                (grandpaActor.script as ScriptGrandpaController).startPosing(1, 2)
            }
            "pig_chase" -> (grandpaActor.script as ScriptGrandpaController).startPigChase()
            "cart" -> {
                // Winter picks route 4 or 5 at random; other seasons pick 2 or 3.
                val index = (if (context.state.season.value == "winter") listOf(4, 5) else listOf(2, 3)).random()
                (horseActor.script as ScriptHorseController).startRoute(index, true)
            }
            "horse" -> (horseActor.script as ScriptHorseController).startRoute(mutableListOf(0, 1, 6).random(), true)
            "cow" -> (cowActor.script as ScriptCowController).startActivity()

            "workout" -> (grandpaActor.script as ScriptGrandpaController).startWorkout(1)
            "book" -> (grandpaActor.script as ScriptGrandpaController).startSitActivity(3, 1)
            "tree" -> (grandpaActor.script as ScriptGrandpaController).startTree(1)
            "cat" -> {
                if (::catActor.isInitialized) {
                    (catActor.script as ScriptCatController).startActivity()
                }
            }
            "turns" -> (grandpaActor.script as ScriptGrandpaController).startTurns()
            "thinking" -> (grandpaActor.script as ScriptGrandpaController).startThinking(1)
            "mushroom" -> (grandpaActor.script as ScriptGrandpaController).startMushroom(1)
            "cup" -> (grandpaActor.script as ScriptGrandpaController).startCup(n3.y_2.d(3))
            "test_grandpa" -> (grandpaActor.script as ScriptGrandpaController).startTest()
            "test_grandma" -> {
                // The take-out script starts from whenReady's callback, which passes the actor.
                grandmaActor.whenReady { this.startGrandmaTakeOut(it) }
            }
            "test_cat" -> {
                if (::catActor.isInitialized) {
                    catActor.whenReady { this.startCatScript(it) }
                }
            }

            "tractor" -> {
                tractorActor.whenReady { this.startTractorScript(it) }
            }

            "test_cow" -> {
                cowActor.whenReady { this.startCowScript(it) }
            }

            "test_dog" -> {
                dogActor.whenReady { this.startDogScript(it) }
            }

            "test_horse" -> {
                horseActor.whenReady { this.startHorseScript(it) }
            }

            else -> return false
        }
        return true
    }

    /**
     * Replaces grandma's running script with a fresh controller, then runs the take_out sub-script
     * inside it; this uses grandmaActor, not the actor argument.
     */
    private fun startGrandmaTakeOut(actor: SpineActor) {
        val script = ScriptGrandmaController(grandmaActor)
        grandmaActor.runScript(script)
        script.runSubScript(GrandmaSubScript("take_out", script, grandmaActor))
    }

    /**
     * Restarts the cat's existing controller rather than creating one, so the cat must already be
     * running a ScriptCatController.
     */
    private fun startCatScript(actor: SpineActor) {
        (catActor.script as ScriptCatController).start()
    }

    /**
     * Unlike the grandma and cow helpers, this one and the dog and horse helpers build the script
     * on the actor passed in by the callback.
     */
    private fun startTractorScript(actor: SpineActor) {
        val script = ScriptTractorController(actor)
        actor.runScript(script)
        script.startRide(1)
    }

    /**
     * Uses cowActor rather than the actor argument.
     */
    private fun startCowScript(actor: SpineActor) {
        val script = ScriptCowController(cowActor)
        cowActor.runScript(script)
        script.start()
    }

    private fun startDogScript(actor: SpineActor) {
        val script = ScriptDogController(actor)
        actor.runScript(script)
        script.start()
    }

    private fun startHorseScript(actor: SpineActor) {
        val script = ScriptHorseController(actor)
        actor.runScript(script)
        script.start()
    }

    /**
     * Exposes the listener so a tap target can be bound to it; the listener itself ignores taps
     * while the part is detached.
     */
    fun getGrandpaSkinListener(): EventListener<InteractionEvent> {
        return grandpaSkinListener
    }

    fun getGrandmaSkinListener(): EventListener<InteractionEvent> {
        return grandmaSkinListener
    }

    fun getHorseSkinListener(): EventListener<InteractionEvent> {
        return horseSkinListener
    }

    fun getWeatherController(): VillageWeatherController {
        return weatherController
    }

    fun getEffectQueue(): EffectQueue {
        return effectQueue
    }

    fun getContentFactory(): VillageContentFactory {
        return contentFactory
    }

    fun getFenceTileIds(): List<Int> {
        return fenceTileIds
    }

    fun getPathTileIds(): List<Int> {
        return pathTileIds
    }

    fun getSpineBuilder(): SpineBuilder {
        return spineBuilder
    }

    fun getTreeSpine(): SpineObject? {
        return treeSpine
    }

    fun getSceneController(): VillageSceneController {
        return sceneController
    }

    /**
     * The view graph whose node positions back the fence and path tile ids.
     */
    fun getViewModel(): NodeGraph {
        return landscapeView.graph
    }

    /**
     * Recomputes the view graph; doAfterAttach also calls this once, before any actor is created.
     */
    fun updateLandscapeView() {
        landscapeView.update()
    }

    // Id of the closest fence tile lying in the given direction from pos, at least minDistance away; -1 if none
    fun findClosestFenceTile(pos: Vector2, direction: Int, minDistance: Float): Int {
        // Only x offsets count. Example: pos x 100, minDistance 10 and a positive facing sign,
        // with tiles at 105, 130 and 160, give dx 5 (too near), 30 and 60, so the tile at 130
        // wins. On equal distances the later id in fenceTileIds wins, because equality passes the
        // check.
        var closestDistance = Float.MAX_VALUE
        var closestId = -1
        for (id in fenceTileIds) {
            val dx = getViewModel().node(id).position.values[0] - pos.values[0]
            if (Direction.facingSign(direction) == NumberUtil.sign(dx) && !(abs(dx) < minDistance) && !(abs(dx) > closestDistance)) {
                closestDistance = abs(dx)
                closestId = id
            }
        }
        return closestId
    }

    /**
     * Winter shadows are blue-tinted and more transparent than the plain black shadows of other
     * seasons.
     */
    fun getShadowColor(): Rgba {
        return if (context.state.season.value == "winter") Rgba(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        else Rgba(0.0f, 0.0f, 0.0f, 0.27450982f)
    }

    /**
     * 0 before the first attach and after dispose.
     */
    fun getSpineManagerId(): Long {
        return spineManagerId
    }

    fun getVillageLandscape(): VillageLandscape {
        // The constructor takes a VillageLandscape and passes it to the base part.
        return landscape as VillageLandscape
    }

    /**
     * Runs after doAttach, once loading is done. Each checkNotNull on a bound spine throws if a
     * required prop did not load. The order is: subscriptions, then controllers, then actors
     * created and finished by sceneController before any script starts, then props attached, and
     * finally onSkyChange(null) to apply the current wind at once.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        log("=== LifePart.doAfterAttach()")
        ActorSupport.setup(container)
        landscapeView.update()
        spineBuilder.attach(context)
        // Cleared so that the first sky update after a re-attach starts its storm animation even
        // when the band matches the one from before.
        currentWeatherAnim = ""
        landscape.context.onChange.add(this::onLandscapeContextChange)
        landscape.view.sky.onChange.add(this::onSkyChange)
        landscape.view.state.weather.onChange.add(this::onWeatherChange)

        doorController = DoorController(checkNotNull(doorSpine), context)
        benchController = BenchController(context)
        chickenFlock = ChickenFlock(context)

        grandpaActor = sceneController.createGrandpaActor()
        dogActor = sceneController.createDogActor()
        horseActor = sceneController.createHorseActor()
        cowActor = sceneController.createCowActor()
        pigActor = sceneController.createPigActor()
        catActor = sceneController.createCatActor()
        tractorActor = sceneController.createTractorActor()
        grandmaActor = sceneController.createGrandmaActor()
        sceneController.finishActors()


        // The horse always runs its controller. In test mode the other actors and the flock are
        // left without scripts for the test commands, except the cat, which gets its script below,
        // after the props.
        horseActor.runScript(ScriptHorseController(horseActor))
        if (!DebugFlags.testMode) {
            dogActor.runScript(ScriptDogController(dogActor))
            cowActor.runScript(ScriptCowController(cowActor))
            tractorActor.runScript(ScriptTractorController(tractorActor))
            grandmaActor.runScript(ScriptGrandmaController(grandmaActor))
            catActor.runScript(ScriptCatController(catActor))
            chickenFlock.start()
        }

        sceneController.attachWellSpine(checkNotNull(wellSpine))
        sceneController.attachStumpSpine(checkNotNull(stumpSpine))
        treeActor = sceneController.createTreeActor(checkNotNull(treeSpine))
        sceneController.attachTreeAddSpine(checkNotNull(treeAddSpine))
        // Uses forceSnowman here, where createLoadTask checks the debug flags instead.
        if (isSnowmanBuildRecent() || forceSnowman) {
            sceneController.attachSnowmanSpine(snowmanSpine)
        }

        if (DebugFlags.testMode) {
            catActor.runScript(ScriptCatController(catActor))
        }

        // The null event is fine because the handler reads the wind from the landscape context,
        // not from the event.
        onSkyChange(null)
        if (DebugFlags.enabled) {
            resetState()
        }

        log("=== ~LifePart.doAfterAttach()")
    }

    private fun resetState() {

    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Requires a non-null event whose delta is a LandscapeContextDelta; the flock is refreshed
        // only on full or season changes.
        val delta = e!!.delta as LandscapeContextDelta
        if (delta.all || delta.season) {
            chickenFlock.update()
        }
    }

    companion object {
        /**
         * Shared by all instances and read only in doAfterAttach, so a new value takes effect at
         * the next attach.
         */
        private var forceSnowman = false
        fun setForceSnowman(value: Boolean) {
            forceSnowman = value
        }
    }
}
