package start

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import app.vpn.channel.BridgeTunnelConfig
import app.vpn.channel.BridgeTunnelMessageCodec
import app.vpn.channel.BridgeTunnelStatus
import com.velmevo.swift_vpn.MainActivity
import com.velmevo.swift_vpn.auth.TelegramLoginRedirectActivity
import com.velmevo.swift_vpn.singbox.SingboxVpnService
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import telegram.oauth.OAuthServer

/**
 * Plays Dart against MainActivity under Robolectric: sends calls on its channels, idles the main
 * looper until each answer, starts the services that the app asked Android to start, and lets the
 * user approve every login link the app opens (at [oauth]).
 */
class Dart(private val oauth: OAuthServer? = null) : AutoCloseable {
    /** An answer: kind success (value), error (value = code, message) or notImplemented. */
    data class Answer(val kind: String, val value: Any? = null, val message: String? = null)

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Every onCoreStateChanged that reached Dart. */
    val coreStates = mutableListOf<Pair<BridgeTunnelStatus?, String?>>()
    var onCoreState: (BridgeTunnelStatus?, String?) -> Unit = { _, _ -> }

    /** Activities that the app started; login links among them are approved while [approveLogins]. */
    val opened = mutableListOf<Intent>()
    var approveLogins = true

    /** The user's answer to the VPN consent dialog: granted, refused, or null to leave it open. */
    var grantVpn: Boolean? = true
    var vpnService: ServiceController<SingboxVpnService>? = null
        private set

    init {
        BasicMessageChannel<Any?>(messenger, "dev.flutter.pigeon.swift_vpn.TunnelHostApi.onCoreStateChanged", BridgeTunnelMessageCodec())
            .setMessageHandler { message, reply ->
                val args = message as List<*>
                coreStates += (args[0] as BridgeTunnelStatus?) to (args[1] as String?)
                onCoreState(args[0] as BridgeTunnelStatus?, args[1] as String?)
                reply.reply(listOf<Any?>())
            }
    }

    /** Sends [method] on [channel] ("tunnel" for the Pigeon bridge) and waits for its answer. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMillis: Long = 20_000): Answer? {
        val answer = send(channel, method, arguments)
        pumpUntil(waitMillis) { answer() != null }
        return answer()
    }

    /** Sends [method] on [channel] without waiting; the function gives the answer once it came. */
    fun send(channel: String, method: String, arguments: Any? = null): () -> Answer? {
        var answer: Answer? = null
        if (channel == TUNNEL) {
            val message = if (method == "startTunnel") listOf(arguments as BridgeTunnelConfig) else null
            BasicMessageChannel<Any?>(messenger, "dev.flutter.pigeon.swift_vpn.TunnelHost.$method", BridgeTunnelMessageCodec())
                .send(message) { reply ->
                    val list = reply as List<*>?
                    answer = when {
                        list == null -> Answer("notImplemented")
                        list.size > 1 -> Answer("error", list[0], list[1] as String?)
                        else -> Answer("success", list.getOrNull(0))
                    }
                }
        } else {
            MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { answer = Answer("success", result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Answer("error", errorCode, errorMessage) }
                override fun notImplemented() { answer = Answer("notImplemented") }
            })
        }
        return { answer }
    }

    /** Runs the main looper and delivers started services and activities until [done] or the time is up. */
    fun pumpUntil(waitMillis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + waitMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            deliver()
            if (done()) {
                shadowOf(Looper.getMainLooper()).idle()
                deliver()
                return true
            }
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    /** Starts the services and handles the activities that the app asked for since the last call. */
    fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) startService(app.nextStartedService ?: break)
        while (true) {
            val intent = app.nextStartedActivity ?: break
            opened += intent
            val consent = VpnService.prepare(activity)
            if (consent != null && intent.filterEquals(consent)) answerConsent(intent) else if (approveLogins) approve(intent)
        }
    }

    private fun answerConsent(intent: Intent) {
        val granted = grantVpn ?: return
        // Once granted, Android needs no consent again.
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The user approves the login that [intent] opens, and the browser or Telegram redirects back. */
    private fun approve(intent: Intent) {
        val url = intent.data?.toString() ?: return
        val server = oauth ?: return
        if (intent.action != Intent.ACTION_VIEW || !(url.startsWith("tg:") || url.startsWith(server.origin))) return
        redirect(server.approve(url))
    }

    /** Android hands [url] to the redirect activity. */
    fun redirect(url: String) {
        Robolectric.buildActivity(TelegramLoginRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()
    }

    private fun startService(intent: Intent) {
        if (intent.component?.className != SingboxVpnService::class.java.name) return
        val service = vpnService ?: Robolectric.buildService(SingboxVpnService::class.java, intent).create().also { vpnService = it }
        service.withIntent(intent).startCommand(0, 1)
        if (shadowOf(service.get()).isStoppedBySelf) {
            service.destroy()
            vpnService = null
        }
    }

    override fun close() {
        vpnService?.destroy()
        vpnService = null
        controller.pause().stop().destroy()
    }

    companion object {
        const val TUNNEL = "tunnel"

        /** Makes the machine's loopback the interface of Android's active network. */
        fun useLoopbackAsDefaultNetwork() {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val network = connectivity.activeNetwork ?: return
            shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { interfaceName = "lo" })
        }
    }
}
