// Stand-in for the Telegram OAuth server (/crossapp, /auth, /token) on this machine's loopback,
// and for the Telegram app or browser where the user approves the login (approve). It checks
// PKCE for real: /token answers an id_token only for a code issued by /auth to the same client
// and redirect, with a code_verifier whose S256 is the challenge given for that code.
package telegram.oauth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class OAuthServer private constructor(private val server: HttpServer) : AutoCloseable {
    private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val scope: String)

    private val grants = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()

    /** The origin to set as the system property telegram.oauth.origin. */
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        authorizationContext("/crossapp") { exchange, _ ->
            answer(exchange, 200, JSONObject().put("url", "tg://oauth?" + exchange.requestURI.rawQuery))
        }
        authorizationContext("/auth") { exchange, query ->
            exchange.responseHeaders.add("Location", authorize(query))
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.createContext("/token") { exchange ->
            val body = form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val grant = body["code"]?.let { grants.remove(it) }
            val verifier = body["code_verifier"].orEmpty()
            when {
                body["grant_type"] != "authorization_code" -> answer(exchange, 400, JSONObject().put("error", "unsupported_grant_type"))
                grant == null -> answer(exchange, 400, JSONObject().put("error", "invalid_grant"))
                grant.clientId != body["client_id"] || grant.redirectUri != body["redirect_uri"] ->
                    answer(exchange, 400, JSONObject().put("error", "invalid_client"))
                s256(verifier) != grant.challenge -> answer(exchange, 400, JSONObject().put("error", "invalid_code_verifier"))
                else -> answer(exchange, 200, JSONObject().put("id_token", idToken(grant)))
            }
        }
        server.start()
    }

    /** The user approves the login that [url] (the Telegram link or the web login) carries: the redirect with a new code. */
    fun approve(url: String): String {
        val query = form(URI(url).rawQuery)
        checkRequest(query)?.let { throw IllegalArgumentException(it) }
        return authorize(query)
    }

    override fun close() = server.stop(0)

    /** Serves [path] with [handle] for an authorization request that passes checkRequest, else 400. */
    private fun authorizationContext(path: String, handle: (HttpExchange, Map<String, String>) -> Unit) {
        server.createContext(path) { exchange ->
            val query = form(exchange.requestURI.rawQuery)
            val problem = checkRequest(query)
            if (problem != null) answer(exchange, 400, JSONObject().put("error", problem)) else handle(exchange, query)
        }
    }

    private fun checkRequest(query: Map<String, String>): String? = when {
        query["client_id"].isNullOrEmpty() -> "client_id is required"
        query["response_type"] != "code" -> "unsupported_response_type"
        query["redirect_uri"].isNullOrEmpty() -> "redirect_uri is required"
        query["code_challenge"].isNullOrEmpty() || query["code_challenge_method"] != "S256" -> "S256 code_challenge is required"
        else -> null
    }

    private fun authorize(query: Map<String, String>): String {
        val code = encode(ByteArray(24).also(random::nextBytes))
        val redirect = query.getValue("redirect_uri")
        grants[code] = Grant(query.getValue("client_id"), redirect, query.getValue("code_challenge"), query["scope"].orEmpty())
        val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return redirect + (if ('?' in redirect) "&" else "?") + "code=" + code + state
    }

    private fun idToken(grant: Grant): String {
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val claims = JSONObject()
            .put("iss", origin)
            .put("aud", grant.clientId)
            .put("sub", (random.nextLong() and Long.MAX_VALUE).toString())
            .put("iat", System.currentTimeMillis() / 1000)
            .put("scope", grant.scope)
        return encode(header.toString().toByteArray()) + "." + encode(claims.toString().toByteArray()) + "."
    }

    private fun s256(verifier: String) = encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts the server on a free loopback port. */
        fun start(): OAuthServer = OAuthServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0))
    }
}
