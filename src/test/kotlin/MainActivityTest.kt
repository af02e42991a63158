/*
 * Checks that a Dart object registers a handler on each of five channels and forwards SingboxState
 * changes, and that closing it removes all of them.
 */
import app.vpn.channel.BridgeTunnelStatus
import com.velmevo.swift_vpn.singbox.SingboxState
import devicekeystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Dart

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun registersEveryChannelAndDestroyClearsThem() {
        AndroidKeyStoreStandIn.install()
        val calls = listOf(
            Dart.TUNNEL to "getInfo",
            "com.velmevo/devicekey" to "isSupported",
            "com.velmevo/runtime" to "collect",
            "com.velmevo/device_identity" to "androidId",
            "com.velmevo/third_party_login" to "googleAvailable",
        )
        val dart = Dart()
        // The channel name is the assertion message, so a failure names the channel.
        for ((channel, method) in calls) assertEquals(channel, "success", dart.call(channel, method)?.kind)
        SingboxState.update(BridgeTunnelStatus.CONNECTING)
        assertEquals(listOf(BridgeTunnelStatus.CONNECTING to null), dart.coreStates)

        // After close, each channel answers notImplemented and later status changes are no longer
        // forwarded, so coreStates keeps its single entry.
        dart.close()
        for ((channel, method) in calls) assertEquals(channel, "notImplemented", dart.call(channel, method)?.kind)
        SingboxState.update(BridgeTunnelStatus.DISCONNECTED)
        assertEquals(1, dart.coreStates.size)
    }
}
