package app.results

/** The reply sent when no result could be collected. */
object EmptyResult {
    @JvmField
    val VALUE: Map<String, Any> = emptyMap()
}
