package com.velmevo.swift_vpn

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.velmevo.swift_vpn.singbox.SingboxState
import com.velmevo.swift_vpn.singbox.SingboxStateListener
import com.velmevo.swift_vpn.singbox.SingboxVpnService
import app.devicekey.DeviceKeyPlugin
import app.androidid.AndroidIdHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import app.login.LoginState
import app.login.TelegramLoginState
import app.login.ThirdPartyLoginHandler
import app.login.LoginTimeout
import app.integrity.IntegrityChannelHandler
import app.vpn.channel.BridgeTunnelConfig
import app.vpn.channel.BridgeTunnelStatus
import app.vpn.channel.TunnelHost
import tunnel.TunnelHostApi

/**
 * MainActivity — Flutter main activity with Pigeon-generated TunnelHost bridging.
 *
 * Architecture:
 * - Receives the sing-box JSON config from Dart and writes it to disk.
 * - Starts SingboxVpnService using the generated .json file.
 * - Uses SingboxState singleton (via SingboxStateListener) to stream VPN state to Flutter.
 */
class MainActivity : FlutterActivity(), TunnelHost {

    private var tunnelHostApi: TunnelHostApi? = null
    private var deviceKeyHandler: DeviceKeyPlugin? = null
    private var runtimeHandler: IntegrityChannelHandler? = null
    private var deviceIdentityHandler: AndroidIdHandler? = null
    private var thirdPartyLoginHandler: ThirdPartyLoginHandler? = null

    /**
     * Does nothing while tunnelHostApi is null, meaning before configure or after cleanup. The
     * empty lambda ignores the delivery result.
     */
    private val singboxStateListener = SingboxStateListener { status, errorMessage ->
        tunnelHostApi?.onCoreStateChanged(status, errorMessage) {}
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Tear down Pigeon bridge
        TunnelHost.setUp(messenger, null)

        // Clean up DeviceKeyPlugin — remove MethodCallHandler and null the channel
        deviceKeyHandler?.let { handler ->
            handler.channel?.setMethodCallHandler(null)
            handler.channel = null
        }
        deviceKeyHandler = null

        // Clean up IntegrityChannelHandler — remove MethodCallHandler and null the channel
        runtimeHandler?.let { handler ->
            handler.channel?.setMethodCallHandler(null)
            handler.channel = null
        }
        runtimeHandler = null

        // Clean up AndroidIdHandler — remove MethodCallHandler and null the channel
        deviceIdentityHandler?.let { handler ->
            handler.channel?.setMethodCallHandler(null)
            handler.channel = null
        }
        deviceIdentityHandler = null

        // Clean up the third-party auth bridge without delivering a stale auth result.
        thirdPartyLoginHandler?.let { handler ->
            handler.channel?.setMethodCallHandler(null)
            handler.channel = null
            // Compared by identity, so a pending reply owned by another handler survives. Only
            // this engine's reply is dropped and nothing is answered on a closed channel.
            if (TelegramLoginState.pendingReply?.owner === handler) {
                TelegramLoginState.pendingReply = null
            }
            // Drops any queued replies this handler still owns, for the same reason.
            TelegramLoginState.waitingReplies.removeAll { pending -> pending.owner === handler }
        }
        thirdPartyLoginHandler = null

        // Removes the listener added in configureFlutterEngine. Because it is the same instance,
        // the remove matches by identity, and no state is forwarded to a detached engine.
        SingboxState.removeListener(singboxStateListener)
        this.tunnelHostApi = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Register Pigeon TunnelHost
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Makes this activity the TunnelHost handler. cleanUpFlutterEngine undoes this by passing
        // null.
        TunnelHost.setUp(messenger, this)
        tunnelHostApi = TunnelHostApi(flutterEngine.dartExecutor.binaryMessenger)

        // Register DeviceKeyPlugin for the device key
        val deviceKey = DeviceKeyPlugin(applicationContext)
        val deviceKeyChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.velmevo/devicekey",
        )
        deviceKeyChannel.setMethodCallHandler(deviceKey)
        deviceKey.channel = deviceKeyChannel
        deviceKeyHandler = deviceKey

        // Register IntegrityChannelHandler on the runtime channel
        val runtime = IntegrityChannelHandler(applicationContext)
        val runtimeChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.velmevo/runtime",
        )
        runtimeChannel.setMethodCallHandler(runtime)
        runtime.channel = runtimeChannel
        runtimeHandler = runtime

        // Register AndroidIdHandler for device identity
        val identity = AndroidIdHandler(applicationContext)
        val identityChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.velmevo/device_identity",
        )
        identityChannel.setMethodCallHandler(identity)
        identity.channel = identityChannel
        deviceIdentityHandler = identity

        // Register the third-party login bridge.
        val thirdPartyLogin = ThirdPartyLoginHandler(this)
        val thirdPartyLoginChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.velmevo/third_party_login",
        )
        thirdPartyLoginChannel.setMethodCallHandler(thirdPartyLogin)
        thirdPartyLogin.channel = thirdPartyLoginChannel
        thirdPartyLoginHandler = thirdPartyLogin

        // Start listening for state changes to send to Flutter
        SingboxState.addListener(singboxStateListener)

        Log.d("9F_VPN/MainActivity", "TunnelHostApi registered successfully with Pigeon")
    }

    /**
     * Returns false instead of throwing, so the Pigeon call always gets a Boolean reply. The
     * failure is also reported through SingboxState below.
     */
    override fun startTunnel(config: BridgeTunnelConfig): Boolean = try {
        Log.d("9F_VPN/MainActivity", "startTunnel: name=${config.name}, routingMode=${config.routingMode}")

        // 1. Save the fully compiled sing-box JSON config
        val configDir = java.io.File(filesDir, "singbox").apply { mkdirs() }
        val configFile = java.io.File(configDir, "config.json")
        // Overwrites the previous config at a fixed path. VpnTileService reads this same
        // singbox/config.json for its direct start, so the two paths must stay in step.
        FileOutputStream(configFile).use { it.write(config.config.toByteArray(Charsets.UTF_8)) }

        // 2. Start SingboxVpnService with the written config path
        SingboxVpnService.start(applicationContext, configFile.path, "9F VPN", config.name)

        true
    } catch (e: Exception) {
        Log.e("9F_VPN/MainActivity", "startTunnel failed", e)
        // Publishing DISCONNECTED reaches Flutter through singboxStateListener as well as through
        // the false return. A null exception message falls back to a fixed text.
        SingboxState.update(BridgeTunnelStatus.DISCONNECTED, e.message ?: "Failed to start tunnel")
        false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            val granted = resultCode == Activity.RESULT_OK
            Log.d("9F_VPN/MainActivity", "VPN permission result: granted=$granted")
            // Clearing the callback after resuming means a later or repeated result cannot resume
            // the same continuation a second time, which would throw.
            vpnPermissionCallback?.resume(granted)
            vpnPermissionCallback = null
        }
    }

    var vpnPermissionCallback: CancellableContinuation<Boolean>? = null

    /**
     * When a third-party login has been launched, re-arm the exchange timeout
     * once the activity returns to the foreground.
     */
    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        // A null handler means no engine is configured, so there is no login to time out.
        if (thirdPartyLoginHandler == null) return
        try {
            if (TelegramLoginState.state == LoginState.LAUNCHED) {
                // Replace any pending timeout with a fresh one for the current generation.
                TelegramLoginState.exchangeTimeout?.let { TelegramLoginState.handler().removeCallbacks(it) }
                val gen = TelegramLoginState.generation
                // The new timeout is tagged with the current generation and replaces any earlier
                // one, so only one timeout is ever queued. It fires 1500 ms after resume.
                val task = LoginTimeout(gen, 0)
                TelegramLoginState.exchangeTimeout = task
                TelegramLoginState.handler().postDelayed(task, 1500)
            }
        } catch (e: Throwable) {
            // Only logged, so a failure here never breaks onResume.
            Log.w("9F_VPN/ThirdPartyLogin", "onHostResumed failed: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        internal const val VPN_PERMISSION_REQUEST_CODE = 2026
    }
}
