/*
 * Runs a scripted session. It reads calls from a text file, sends each one through Dart to
 * MainActivity, and prints every call, its answer and every tunnel status change. The key store
 * and a local OAuth server are set up first. The server's origin is published as a system property
 * before Dart builds the activity.
 */
package start

import app.vpn.channel.BridgeTunnelConfig
import devicekeystore.AndroidKeyStoreStandIn
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telegram.oauth.OAuthServer

/**
 * The start command: launches MainActivity under Robolectric and plays Dart from the calls file
 * named by -Dcalls, one call a line: CHANNEL METHOD [JSON arguments]; "tunnel" is the Pigeon bridge.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Falls back to calls.txt in the working directory when -Dcalls is not given.
        val calls = File(System.getProperty("calls") ?: "calls.txt")
        AndroidKeyStoreStandIn.install()
        OAuthServer.start().use { oauth ->
            System.setProperty("telegram.oauth.origin", oauth.origin)
            Dart.useLoopbackAsDefaultNetwork()
            // The nested use blocks close the Dart session first and then the OAuth server.
            Dart(oauth).use { dart ->
                dart.onCoreState = { status, error -> println("<- onCoreStateChanged $status ${error ?: ""}") }
                // Blank lines and lines starting with # are skipped.
                for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                    // The limit of 3 keeps any spaces inside the JSON. For example, "tunnel
                    // startTunnel {"name": "a"}" splits into tunnel, startTunnel and the whole
                    // JSON text.
                    val parts = line.split(Regex("\\s+"), limit = 3)
                    val json = parts.getOrNull(2)?.let { JSONTokener(it).nextValue() }
                    println("-> $line")
                    // startTunnel needs a BridgeTunnelConfig, so its JSON object is mapped field
                    // by field. The config field is passed on as JSON text.
                    val answer = if (parts[0] == Dart.TUNNEL && parts[1] == "startTunnel") {
                        val config = json as JSONObject
                        dart.call(parts[0], parts[1], BridgeTunnelConfig(config.getString("name"), config.getString("routingMode"), config.get("config").toString()))
                    } else {
                        dart.call(parts[0], parts[1], fromJson(json))
                    }
                    println("<- ${answer ?: "no answer in time"}")
                }
            }
        }
    }

    /**
     * Converts org.json values at any depth into Kotlin maps and lists for MethodChannel, and
     * turns JSONObject.NULL into null.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        else -> value
    }
}
