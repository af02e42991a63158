/*
 * Robolectric tests for the tunnel channel, the quick-settings tile and the shared SingboxState.
 * Tunnel calls sent through a Dart object write the config and run the core. Each status change
 * comes back through dart.coreStates as a status and error pair. SingboxState holds the current
 * status, last error and start time for every reader. setUp puts SingboxState back to
 * DISCONNECTED, marks VPN consent as given and uses loopback as the default network, since these
 * carry across tests. The last tests exercise the message codec, ChannelReply and SingboxState
 * listeners directly.
 */
import android.app.Application
import android.app.PendingIntent
import android.service.quicksettings.IQSService
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.service.quicksettings.Tile
import app.vpn.channel.BridgeTunnelConfig
import app.vpn.channel.BridgeTunnelError
import app.vpn.channel.BridgeTunnelMessageCodec
import app.vpn.channel.BridgeTunnelStats
import app.vpn.channel.BridgeTunnelStatus
import app.vpn.channel.BridgeTunnelStatusInfo
import app.vpn.channel.ChannelReply
import com.velmevo.swift_vpn.MainActivity
import com.velmevo.swift_vpn.VpnTileService
import com.velmevo.swift_vpn.singbox.SingboxState
import com.velmevo.swift_vpn.singbox.SingboxVpnService
import java.io.File
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import start.Dart

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The smallest config used here, with one tun inbound. It is both sent to startTunnel and
     * written as the tile's saved config.
     */
    private val tunConfig = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"mtu":1500,"auto_route":true}]}"""

    @Before
    fun setUp() {
        SingboxState.update(BridgeTunnelStatus.DISCONNECTED)
        // A null prepare result means VpnService.prepare reports consent as already given.
        ShadowVpnService.setPrepareResult(null)
        // The default-interface test expects the core to see the loopback interface lo.
        Dart.useLoopbackAsDefaultNetwork()
    }

    @Test
    fun vpnPermissionIsGrantedAtOnceOrThroughConsent() = Dart().use { dart ->
        assertEquals(Dart.Answer("success", true), dart.call(Dart.TUNNEL, "requestVpnPermission"))
        assertEquals(Dart.Answer("success", true), dart.call(Dart.TUNNEL, "prepareVpn"))

        // Now consent is needed. prepareVpn only reports that it is missing, while
        // requestVpnPermission asks and answers with whatever dart.grantVpn decides.
        ShadowVpnService.setPrepareResult(Intent("vpn.consent"))
        assertEquals(Dart.Answer("success", false), dart.call(Dart.TUNNEL, "prepareVpn"))
        dart.grantVpn = false
        assertEquals(Dart.Answer("success", false), dart.call(Dart.TUNNEL, "requestVpnPermission"))
        dart.grantVpn = true
        assertEquals(Dart.Answer("success", true), dart.call(Dart.TUNNEL, "requestVpnPermission"))
        assertEquals(Dart.Answer("success", true), dart.call(Dart.TUNNEL, "prepareVpn"))
    }

    @Test
    fun startTunnelWritesConfigRunsCoreAndReportsConnected() = Dart().use { dart ->
        val answer = dart.call(Dart.TUNNEL, "startTunnel", BridgeTunnelConfig("home", "global", tunConfig))
        assertEquals(Dart.Answer("success", true), answer)
        assertEquals(tunConfig, File(app.filesDir, "singbox/config.json").readText())
        assertEquals(BridgeTunnelStatus.CONNECTED, SingboxState.status)
        assertEquals(listOf(BridgeTunnelStatus.CONNECTING to null, BridgeTunnelStatus.CONNECTED to null), dart.coreStates)
    }

    @Test
    fun badConfigEndsDisconnectedWithTheCoreError() = Dart().use { dart ->
        dart.call(Dart.TUNNEL, "startTunnel", BridgeTunnelConfig("home", "global", "{not json"))
        assertEquals(BridgeTunnelStatus.DISCONNECTED, dart.coreStates.last().first)
        val error = dart.coreStates.last().second
        assertTrue(error, error!!.endsWith("of {not json"))
        assertEquals(error, SingboxState.lastError)
        assertNull(dart.vpnService)
    }

    @Test
    fun stopTunnelClosesTheCore() = Dart().use { dart ->
        dart.call(Dart.TUNNEL, "startTunnel", BridgeTunnelConfig("home", "global", tunConfig))
        // Stopping passes through DISCONNECTING and ends DISCONNECTED, with no error and no
        // service.
        assertEquals(Dart.Answer("success", true), dart.call(Dart.TUNNEL, "stopTunnel"))
        assertEquals(BridgeTunnelStatus.DISCONNECTED to null, dart.coreStates.last())
        assertTrue(dart.coreStates.any { it.first == BridgeTunnelStatus.DISCONNECTING })
        assertNull(dart.vpnService)
    }

    @Test
    fun getInfoAndStartTimeFollowTheState() = Dart().use { dart ->
        assertEquals(Dart.Answer("success", null), dart.call(Dart.TUNNEL, "getStartTime"))
        dart.call(Dart.TUNNEL, "startTunnel", BridgeTunnelConfig("home", "global", tunConfig))
        val info = dart.call(Dart.TUNNEL, "getInfo")!!.value as BridgeTunnelStatusInfo
        assertEquals(BridgeTunnelStatus.CONNECTED, info.status)
        assertNotNull(info.startTimeSeconds)
        // getStartTime and getInfo report the same start time.
        assertEquals(Dart.Answer("success", info.startTimeSeconds), dart.call(Dart.TUNNEL, "getStartTime"))
    }

    @Test
    fun theCoreFollowsTheDefaultInterfaceWhileRunning() = Dart().use { dart ->
        dart.call(Dart.TUNNEL, "startTunnel", BridgeTunnelConfig("home", "global", tunConfig))
        // While running, the core logs the loopback interface and its index under libbox, and
        // exactly one connectivity callback is registered; stopping removes it. Logs are kept, so
        // the NetMonitor line can still be checked after the stop.
        val index = NetworkInterface.getByName("lo").index
        assertTrue(ShadowLog.getLogsForTag("libbox").any { it.msg.startsWith("default interface: lo ($index)") })
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, connectivity.networkCallbacks.size)
        dart.call(Dart.TUNNEL, "stopTunnel")
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("9F_VPN/NetMonitor").any { it.msg == "default interface: lo ($index)" })
    }

    @Test
    fun tileShowsStateAndToggles() {
        val tileService = Robolectric.buildService(VpnTileService::class.java).create().get()
        // The system UI that hosts the tile: it runs the PendingIntent the tile hands it.
        val host = Proxy.newProxyInstance(IQSService::class.java.classLoader, arrayOf(IQSService::class.java)) { _, method, args ->
            if (method.name == "startActivity") (args[1] as PendingIntent).send()
            null
        }
        // Reflection puts the proxy where the tile service looks for its host. Every host method
        // other than startActivity just returns null.
        ReflectionHelpers.setField(tileService, "mService", host)
        // Records the activities and services the app starts; each nextStarted call takes the next
        // one.
        val started = shadowOf(app)
        // No saved config: the tile opens the app.
        tileService.onClick()
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity?.component?.className)

        File(app.filesDir, "singbox").mkdirs()
        File(app.filesDir, "singbox/config.json").writeText(tunConfig)
        tileService.onClick()
        // With a saved config, the click starts the VPN service with the config file's path.
        val start = started.nextStartedService
        assertEquals(File(app.filesDir, "singbox/config.json").path, start.getStringExtra(SingboxVpnService.EXTRA_CONFIG_PATH))

        // The tile reads SingboxState: CONNECTED shows it active with subtitle Connected, and a
        // click then sends ACTION_STOP.
        SingboxState.update(BridgeTunnelStatus.CONNECTED)
        tileService.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tileService.qsTile.state)
        assertEquals("Connected", tileService.qsTile.subtitle)
        tileService.onClick()
        assertEquals(SingboxVpnService.ACTION_STOP, started.nextStartedService.action)
        // The default is true, so false here must have been written by the stop click.
        assertFalse(app.getSharedPreferences("9f_vpn_tile_state", Context.MODE_PRIVATE).getBoolean("tile_is_connected", true))

        // Without consent the tile opens the app.
        ShadowVpnService.setPrepareResult(Intent("vpn.consent"))
        tileService.onClick()
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity?.component?.className)
    }

    @Test
    fun codecRoundTripsEveryBridgeType() {
        val codec = BridgeTunnelMessageCodec()
        val values = listOf(
            BridgeTunnelStatus.CONNECTING,
            BridgeTunnelConfig("n", "rule", "{}"),
            BridgeTunnelStatusInfo(BridgeTunnelStatus.CONNECTED, 12.5, "e"),
            BridgeTunnelStats(1, 2, 3, 4),
        )
        // Every bridge type survives encode then decode, compared as a list.
        assertEquals(values, codec.decodeMessage(codec.encodeMessage(values)))
    }

    @Test
    fun channelReplyTurnsRepliesIntoResults() {
        fun outcome(message: Any?): Result<Unit> {
            var result: Result<Unit>? = null
            // UNDISPATCHED on Unconfined runs the block on this thread up to its suspension, and
            // reply resumes it in place. So result is set before launch returns; if reply did not
            // resume, result!! would throw.
            GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
                result = runCatching { suspendCancellableCoroutine<Unit> { ChannelReply(it, "ch").reply(message) } }
            }
            return result!!
        }
        // A null reply becomes a channel-error, and a three-item list becomes an error with code,
        // message and details. An empty list, or one holding only null, is a success.
        assertEquals("channel-error", (outcome(null).exceptionOrNull() as BridgeTunnelError).code)
        val error = outcome(listOf("code", "message", null)).exceptionOrNull() as BridgeTunnelError
        assertEquals(listOf("code", "message", null), listOf(error.code, error.message, error.details))
        assertTrue(outcome(listOf<Any?>()).isSuccess)
        assertTrue(outcome(listOf<Any?>(null)).isSuccess)
    }

    @Test
    fun stateKeepsOrClearsTheErrorByStatus() {
        SingboxState.update(BridgeTunnelStatus.DISCONNECTED, "boom")
        // The error survives CONNECTING and is cleared only at CONNECTED. The start time is set at
        // CONNECTED and cleared at DISCONNECTED.
        SingboxState.update(BridgeTunnelStatus.CONNECTING)
        assertEquals("boom", SingboxState.lastError)
        SingboxState.update(BridgeTunnelStatus.CONNECTED)
        assertNull(SingboxState.lastError)
        assertNotNull(SingboxState.startTimeSeconds)
        SingboxState.update(BridgeTunnelStatus.DISCONNECTED)
        assertNull(SingboxState.startTimeSeconds)
        // A throwing listener does not stop the others.
        var seen = 0
        val failing: (BridgeTunnelStatusInfo) -> Unit = { error("listener") }
        val counting: (BridgeTunnelStatusInfo) -> Unit = { seen++ }
        // seen ends at 1 even though failing was added first, and update itself does not throw.
        SingboxState.addListener(failing)
        SingboxState.addListener(counting)
        SingboxState.update(BridgeTunnelStatus.CONNECTING)
        // Both are removed because SingboxState is shared with later tests.
        SingboxState.removeListener(failing)
        SingboxState.removeListener(counting)
        assertEquals(1, seen)
    }
}
