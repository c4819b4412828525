package contextchange

/** What changed in the landscape context: everything, or the season. */
class LandscapeContextDelta(val all: Boolean = false, val season: Boolean = false)
