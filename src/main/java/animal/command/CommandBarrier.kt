/*
 * Waits until every animal in the owner's scene reports CommandBarrier as its animalClass, then
 * clears the other animals' commands and finishes.
 */
package animal.command

class CommandBarrier : Command() {

	override val commandName = "Barrier"

	override fun update2(dt: Float) {
		for (a in owner.animalsInScene) {
			if (a.animalClass != CommandBarrier::class) return
		}

		for (a in owner.animalsInScene) {
			if (a != owner) a.clearCommands()
		}
		finish()
	}

	override fun start() {}

}
