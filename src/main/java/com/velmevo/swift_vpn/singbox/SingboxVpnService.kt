/*
 * Runs a libbox BoxService inside a VpnService and implements the PlatformInterface hooks for the
 * tun and default-network monitoring. An intent carrying a config path starts the service;
 * ACTION_STOP or destruction tears it down. Each transition goes to SingboxState, either
 * CONNECTING then CONNECTED, or DISCONNECTING then DISCONNECTED with an optional error.
 * closeTunnel is the single teardown path.
 */
package com.velmevo.swift_vpn.singbox

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import app.vpn.channel.BridgeTunnelStatus
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.net.InetAddress

/**
 * Runs the VPN core on the config file it is started with, opens the tun for it and publishes
 * every state and error through SingboxState.
 */
class SingboxVpnService : VpnService(), PlatformInterface {
    private var boxService: BoxService? = null
    private var tun: ParcelFileDescriptor? = null
    private var networkMonitor: DefaultNetworkMonitor? = null
    private var sessionName: String = "VPN"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action is checked first and still reports DISCONNECTED when no tunnel runs.
        if (intent?.action == ACTION_STOP) {
            closeTunnel(null)
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent or one without a config path is ignored and leaves any running tunnel in
        // place.
        val configPath = intent?.getStringExtra(EXTRA_CONFIG_PATH) ?: return START_NOT_STICKY
        // A missing session name keeps the previous one, which starts as "VPN".
        sessionName = intent.getStringExtra(EXTRA_SESSION_NAME) ?: sessionName
        Log.d(TAG, "start: profile=${intent.getStringExtra(EXTRA_PROFILE_NAME)}")
        // A new start replaces the running tunnel.
        if (boxService != null) closeTunnel(null)
        SingboxState.update(BridgeTunnelStatus.CONNECTING)
        try {
            // An error reading the config file lands in the same catch as a failure to start the
            // core.
            val service = Libbox.newService(File(configPath).readText(), this)
            boxService = service
            service.start()
            SingboxState.update(BridgeTunnelStatus.CONNECTED)
        } catch (e: Exception) {
            Log.e(TAG, "start failed", e)
            // The message, or the class name when there is none, becomes the DISCONNECTED error.
            closeTunnel(e.message ?: e.javaClass.simpleName)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // After a stop action boxService is already null, so DISCONNECTED is not reported a second
        // time.
        if (boxService != null) closeTunnel(null)
        super.onDestroy()
    }

    override fun openTun(options: TunOptions): Int {
        // prepare returns an intent while VPN consent is missing, and the tun is then refused.
        if (prepare(this) != null) throw IllegalStateException("VPN permission is not granted")
        val builder = Builder().setSession(sessionName).setMtu(options.mtu)
        for (cidr in options.addresses) {
            builder.addAddress(InetAddress.getByName(cidr.substringBefore('/')), cidr.substringAfter('/').toInt())
        }
        if (options.autoRoute) builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // establish returns null when the app is not prepared or the VPN was revoked.
        val descriptor = builder.establish() ?: throw IllegalStateException("the tun could not be established")
        // The descriptor is kept so closeTunnel can close it; the core receives only the fd
        // number.
        tun = descriptor
        return descriptor.fd
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val monitor = DefaultNetworkMonitor(this)
        networkMonitor = monitor
        monitor.start()
        monitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkMonitor?.setListener(null)
        networkMonitor?.stop()
        networkMonitor = null
    }

    private fun closeTunnel(error: String?) {
        val service = boxService
        // Cleared before closing, so a repeated call skips DISCONNECTING and only reports
        // DISCONNECTED.
        boxService = null
        if (service != null) {
            SingboxState.update(BridgeTunnelStatus.DISCONNECTING)
            // Close failures are swallowed, so the tun is still closed and DISCONNECTED is still
            // published.
            runCatching { service.close() }
        }
        runCatching { tun?.close() }
        tun = null
        SingboxState.update(BridgeTunnelStatus.DISCONNECTED, error)
    }

    companion object {
        private const val TAG = "9F_VPN/SingboxService"
        const val ACTION_STOP = "com.velmevo.swift_vpn.STOP_TUNNEL"
        const val EXTRA_CONFIG_PATH = "configPath"
        const val EXTRA_SESSION_NAME = "sessionName"
        const val EXTRA_PROFILE_NAME = "profileName"

        fun start(context: Context, configPath: String, sessionName: String, profileName: String) {
            // startService delivers the intent to onStartCommand; the profile name is only logged
            // there.
            context.startService(
                Intent(context, SingboxVpnService::class.java)
                    .putExtra(EXTRA_CONFIG_PATH, configPath)
                    .putExtra(EXTRA_SESSION_NAME, sessionName)
                    .putExtra(EXTRA_PROFILE_NAME, profileName),
            )
        }

        fun stop(context: Context) {
            context.startService(Intent(context, SingboxVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
