package props

import scene.LandscapeContext

/** The bench by the house; grandpa's bench activity takes place at it. */
class BenchController(context: LandscapeContext)
