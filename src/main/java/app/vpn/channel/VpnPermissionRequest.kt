/*
 * Asks Android for VPN consent on behalf of the host activity and answers the bridge with the
 * outcome. When consent is needed, the call suspends after opening the system consent screen and
 * resumes through the continuation stored on the activity.
 */
package app.vpn.channel

import android.net.VpnService
import android.util.Log
import com.velmevo.swift_vpn.MainActivity
import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun requestVpnPermission(host: TunnelHost, reply: BasicMessageChannel.Reply<Any?>) {
    val out =
        try {
            listOf(grantVpnPermission(host as MainActivity))
        } catch (error: Throwable) {
            // Failures become a three-item list of code, message and details, which differs from
            // the one-item success list.
            when (error) {
                is BridgeTunnelError ->
                    listOf(error.code, error.message, error.details)
                else -> {
                    val cause = error.cause
                    val stacktrace = Log.getStackTraceString(error)
                    listOf(
                        error::class.java.simpleName,
                        error.toString(),
                        "Cause: $cause, Stacktrace: $stacktrace",
                    )
                }
            }
        }
    reply.reply(out)
}

private suspend fun grantVpnPermission(activity: MainActivity): Boolean {
    val intent =
        VpnService.prepare(activity)
            ?: run {
                Log.d("9F_VPN/MainActivity", "VPN permission already granted")
                return true
            }

    return suspendCancellableCoroutine { continuation ->
        activity.vpnPermissionCallback = continuation
        activity.startActivityForResult(
            intent,
            MainActivity.VPN_PERMISSION_REQUEST_CODE,
        )
    }
}
