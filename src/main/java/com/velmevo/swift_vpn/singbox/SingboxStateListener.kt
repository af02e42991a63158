package com.velmevo.swift_vpn.singbox

import app.vpn.channel.BridgeTunnelStatus
import app.vpn.channel.BridgeTunnelStatusInfo

/** A SingboxState listener that hands each snapshot's status and error to [onChange]. */
class SingboxStateListener(
    private val onChange: (status: BridgeTunnelStatus, errorMessage: String?) -> Unit,
) : (BridgeTunnelStatusInfo) -> Unit {
    override fun invoke(info: BridgeTunnelStatusInfo) = onChange(info.status, info.lastError)
}
