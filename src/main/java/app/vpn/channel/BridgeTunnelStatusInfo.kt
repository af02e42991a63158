/*
 * Holds the tunnel status, an optional start time in seconds and the last error message, and
 * crosses the bridge through the codec's 131 tag.
 */
package app.vpn.channel

data class BridgeTunnelStatusInfo(
    val status: BridgeTunnelStatus,
    val startTimeSeconds: Double?,
    val lastError: String?,
) {
    override fun equals(other: Any?): Boolean {
        // Two values are equal only when their runtime classes match and all three fields are
        // equal, and hashCode mixes the same fields.
        if (other == null || other.javaClass != javaClass) return false
        if (this === other) return true
        val that = other as BridgeTunnelStatusInfo
        return status == that.status &&
            startTimeSeconds == that.startTimeSeconds &&
            lastError == that.lastError
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (startTimeSeconds?.hashCode() ?: 0)
        result = 31 * result + (lastError?.hashCode() ?: 0)
        return result
    }
}
