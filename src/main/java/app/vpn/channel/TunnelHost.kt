package app.vpn.channel

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/** The platform side of the tunnel bridge that Dart calls. */
interface TunnelHost {
    fun startTunnel(config: BridgeTunnelConfig): Boolean

    companion object {
        private val methods = listOf(
            "requestVpnPermission",
            "prepareVpn",
            "startTunnel",
            "stopTunnel",
            "getInfo",
            "getStartTime",
        )

        /** Sets [api] as the handler of every bridge channel, or clears them when it is null. */
        fun setUp(binaryMessenger: BinaryMessenger, api: TunnelHost?) {
            methods.forEachIndexed { kind, method ->
                val channel = BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.swift_vpn.TunnelHost.$method",
                    BridgeTunnelMessageCodec(),
                )
                channel.setMessageHandler(api?.let { BridgeMessageHandler(it, kind) })
            }
        }
    }
}
