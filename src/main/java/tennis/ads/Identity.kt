package tennis.ads

/** Who an ad quality report is for: the project and its environment. */
data class Identity(@JvmField val projectId: String, @JvmField val environment: String)
