/*
 * Plans a walk to a point by turning it into concrete commands instead of moving the animal
 * itself. start measures the horizontal gap to the target and builds turn-animation, move, branch,
 * stop and wait commands. It inserts them at the front of the owner's list and finishes at once.
 * The target is either a path node index plus an offset or, with index -1, an absolute point
 * turned into an offset from node 0. The stop, exact and waitCycle flags must be set before start
 * runs.
 */
package animal.command

import i5.Direction
import q7.Vector2
import village.animal.ScriptAnimal
import village.life.Walkable
import kotlin.math.abs
import kotlin.math.sign

class CommandGo(
    private val targetIndex: Int,
    private val offset: Vector2
) : Command() {

    private var stop = false
    private var exact = false
    private var waitCycle = false
    /**
     * A nonzero value is compared with the facing toward the target to decide whether a branch
     * move is needed; 0 turns branching off.
     */
    private var lastBranch = 0

    private var destPoint = Vector2()

    /**
     * Absolute-destination form; targetIndex -1 selects destPoint in every branch below.
     */
    constructor(dstPoint: Vector2) : this(-1, Vector2()) {
        this.destPoint = dstPoint
    }

    /**
     * Adds a level move for a ScriptAnimal or a plain move for a Walkable toward the given
     * direction; any other owner gets nothing.
     */
    private fun addBranchCommand(addCommands: MutableList<Command>, direction: Int) {
        val animal = owner
        if (animal is ScriptAnimal) {
            addCommands.add(animal.MoveToLevel(direction))
        } else if (animal is Walkable) {
            addCommands.add(animal.MoveTo(direction))
        }
    }

    override val commandName: String
        get() {
            var commandName = "go("
            commandName += if (targetIndex == -1) {
                "${this.destPoint}"
            } else {
                "$targetIndex, offset=$offset"
            }
            return "$commandName, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
        }

    override fun start() {
        val addCommands = ArrayList<Command>()

        val nearestIndex = targetIndex.coerceAtLeast(0)
        // For an absolute point the offset is measured from node 0, so destPoint (120, 5) with
        // node 0 at (100, 0) gives offset (20, 5).
        val offset = if (targetIndex < 0) destPoint.minus(owner.path.node(nearestIndex).position) else this.offset

        val targetX = if (targetIndex < 0) destPoint.values[0] else owner.path.node(targetIndex).position.values[0] + offset.values[0]
        val dx = targetX - owner.currentPosition.values[0]

        val branchFacing = Direction.toFacing(dx)
        val needTurn = (branchFacing != owner.facing)
        val needBranch = (lastBranch != 0 && branchFacing != lastBranch)
        if (!needBranch) {
            // Unless a branch is pending, arriving within 5 units, or 1e-6 when exact, ends the
            // command with nothing queued; dx 3 finishes unless exact.
            val epsilon = if (exact) 1.00e-6f else 5f

            if (abs(dx) < epsilon) {
                finish()
                return
            }
        }

        if (needTurn) {
            // A turn inserts a transition clip only when the current animation differs from track
            // 0's name up to the slash.
            if (owner.currentAnimation != owner.trackNames[0].substringBefore('/')) {
                when (owner.currentAnimation) {
                    "walk" -> addCommands.add(CommandPlayAnimation("run/run_walk"))
                    "run" -> addCommands.add(CommandPlayAnimation("run/walk_run"))
                }
            }
        }

        if (stop) {
            val current = owner.currentAnimation
            val stopAnimName = when {
                owner.spine.state.hasAnimation("$current/stop") -> "$current/stop"
                else -> "$current/end"
            }
            val duration = owner.animationDuration(stopAnimName)
            // beforeStop is the stop clip's duration used as a distance pointing back from the
            // target: dx 50 with a 0.8 clip gives -0.8, or -1.12 when exact, so the move aims that
            // far short.
            var beforeStop = -sign(dx) * duration

            if (exact) beforeStop *= 1.4f

            if (needBranch) {
                val goCmd = CommandMove(nearestIndex, CommandMove.MoveType.MOVE_OFFSET)
                goCmd.setSnap(true)
                goCmd.setDestination(Vector2(offset.values[0] - beforeStop, offset.values[1]))
                addCommands.add(goCmd)
            } else if (abs(dx) > abs(beforeStop)) {
                val goCmd = CommandMove(nearestIndex, CommandMove.MoveType.MOVE_OFFSET)
                goCmd.setSnap(waitCycle && !exact)
                goCmd.setDestination(Vector2(offset.values[0] + beforeStop, offset.values[1]))
                addCommands.add(goCmd)
            }

            if (needBranch) addBranchCommand(addCommands, lastBranch)

            if (needBranch && exact) {
                addCommands.add(CommandFlip(true))
                addCommands.add(CommandMove(nearestIndex, Vector2(offset.values[0] - beforeStop, offset.values[1])))
                addCommands.add(CommandFlip(false))
            }

            // When exact and the gap is shorter than the clip duration, the ratio becomes the stop
            // easing; dx 0.4 with a 0.8 clip gives 0.5.
            if (exact && abs(dx) < duration) {
                addCommands.add(CommandStopMove(exact, targetX, abs(dx) / duration))
            } else {
                addCommands.add(CommandStopMove(exact, targetX))
            }

        } else {
            val goCmd = CommandMove(nearestIndex, CommandMove.MoveType.MOVE_OFFSET)
            goCmd.setExact(exact)
            goCmd.setDestination(offset)
            addCommands.add(goCmd)

            if (needBranch) addBranchCommand(addCommands, lastBranch)
        }

        // The cycle wait is only added for a plain walk with neither stop nor exact set.
        if (!stop && !exact && waitCycle) {
            val waitTracks = CommandWaitTracks()
            waitTracks.setWaitCycle(true)
            addCommands.add(waitTracks)
        }

        // Places the built commands ahead of everything already in the owner's list, keeping the
        // order in which they were built.
        owner.commands.addAll(0, addCommands)
        finish()
    }

    fun setExact(value: Boolean) {
        this.exact = value
    }

    fun setWaitCycle(value: Boolean) {
        this.waitCycle = value
    }

    fun setStop(value: Boolean) {
        this.stop = value
    }
}
