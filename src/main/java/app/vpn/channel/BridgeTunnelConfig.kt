package app.vpn.channel

/** A tunnel to start: its display [name], the [routingMode] and the compiled sing-box JSON [config]. */
data class BridgeTunnelConfig(
    val name: String,
    val routingMode: String,
    val config: String,
)
