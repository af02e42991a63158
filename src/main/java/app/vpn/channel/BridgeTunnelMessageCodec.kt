/*
 * Adds four tunnel types to the standard Flutter message codec, each with its own tag byte on the
 * wire. Writing sends the tag, then the object's fields as a list (a status is sent as its code as
 * a Long) through the inherited writeValue. Reading switches on the tag and rebuilds the object
 * from the list by position, so the field order in each write must match the read indexes.
 */
package app.vpn.channel

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class BridgeTunnelMessageCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // A code with no matching status decodes to null rather than throwing, since
            // firstOrNull finds no entry.
            129.toByte() -> (readValue(buffer) as Long?)?.toInt()?.let { raw ->
                BridgeTunnelStatus.values().firstOrNull { it.code == raw }
            }
            130.toByte() -> (readValue(buffer) as? List<*>)?.let { BridgeTunnelConfig(it[0] as String, it[1] as String, it[2] as String) }
            131.toByte() -> (readValue(buffer) as? List<*>)?.let { BridgeTunnelStatusInfo(it[0] as BridgeTunnelStatus, it[1] as Double?, it[2] as String?) }
            132.toByte() -> (readValue(buffer) as? List<*>)?.let { BridgeTunnelStats(it[0] as Long, it[1] as Long, it[2] as Long, it[3] as Long) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is BridgeTunnelStatus -> {
                stream.write(129)
                writeValue(stream, value.code.toLong())
            }
            is BridgeTunnelConfig -> {
                stream.write(130)
                writeValue(stream, listOf(value.name, value.routingMode, value.config))
            }
            is BridgeTunnelStatusInfo -> {
                stream.write(131)
                // The status passes through writeValue again, so it is nested with its own 129 tag
                // and read back as an enum inside the 131 branch.
                writeValue(stream, listOf(value.status, value.startTimeSeconds, value.lastError))
            }
            is BridgeTunnelStats -> {
                stream.write(132)
                writeValue(stream, listOf(value.rxBytes, value.txBytes, value.rxPackets, value.txPackets))
            }
            else -> super.writeValue(stream, value)
        }
    }
}
