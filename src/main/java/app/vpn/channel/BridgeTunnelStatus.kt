package app.vpn.channel

/** Tunnel states as Dart knows them; [code] is what travels on the channel. */
enum class BridgeTunnelStatus(val code: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3),
}
