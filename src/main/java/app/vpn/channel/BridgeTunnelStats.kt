/*
 * Received and sent byte and packet counters, as four Longs.
 */
package app.vpn.channel

data class BridgeTunnelStats(
    val rxBytes: Long,
    val txBytes: Long,
    val rxPackets: Long,
    val txPackets: Long,
)
