/*
 * Robolectric tests for the third-party login channel. Each test drives a Dart object against a
 * local OAuthServer, which the login code reaches through the telegram.oauth.origin system
 * property. It then checks the channel's answer, the link that was opened, the saved preferences
 * and the global TelegramLoginState. TelegramLoginState is a shared singleton and the preferences
 * outlive each Dart, so setUp resets the state and tearDown closes the server. The last tests call
 * the parsers, the redirect matcher and the generation-tagged timeout and callback objects
 * directly, with no channel call.
 */
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import app.login.LoginState
import app.login.LoginTimeout
import app.login.TelegramCallbackHandler
import app.login.TelegramLoginState
import app.telegram.login.LoginData
import app.telegram.login.TelegramLoginUtil
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Dart
import telegram.oauth.OAuthServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Channel name that every login call in this class is sent to.
     */
    private val login = "com.velmevo/third_party_login"
    private lateinit var oauth: OAuthServer
    /**
     * A getter, so each read fetches the preferences again. The login code keeps state,
     * code_verifier, redirect_uri and created_at here, as the tests below read or change them.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("9f_vpn_telegram_login", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Each test gets a fresh server, and the login code talks to its origin unless a test sets
        // the property again.
        oauth = OAuthServer.start()
        System.setProperty("telegram.oauth.origin", oauth.origin)
        // TelegramLoginState outlives each test, so its state, pending reply, waiting replies,
        // timeouts and pending token are all reset before a test starts a login.
        TelegramLoginState.state = LoginState.IDLE
        TelegramLoginState.pendingReply = null
        TelegramLoginState.waitingReplies.clear()
        TelegramLoginState.cancelTimeouts()
        TelegramLoginState.clearPending()
    }

    @After
    fun tearDown() {
        oauth.close()
        // Cleared so a later test cannot reach a server that is already closed.
        System.clearProperty("telegram.oauth.origin")
    }

    /** Starts a login that the user leaves open; the function gives the call's answer. */
    private fun Dart.launch(clientId: String = "client-1"): () -> Dart.Answer? {
        // Keeps the login open, so the call stays unanswered and later steps can supersede it,
        // time it out or feed it a redirect.
        approveLogins = false
        // The padded and blank entries check scope cleanup: the link test expects this list to
        // come out as the scope "openid profile".
        val answer = send(login, "telegramLogin", mapOf("clientId" to clientId, "scopes" to listOf(" profile", "phone", "")))
        // The wait ends once the login is LAUNCHED or the call was answered at once, so rejected
        // launches (superseded, busy, network) return quickly. The function is returned, not the
        // answer, so callers can look again later.
        pumpUntil(10_000) { TelegramLoginState.state == LoginState.LAUNCHED || answer() != null }
        return answer
    }

    /**
     * PKCE S256 form of the saved verifier: SHA-256, then URL-safe Base64 with no padding or line
     * breaks. The !! fails the test if no verifier was saved.
     */
    private fun s256(text: String?) =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(text!!.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun telegramLoginSavesPkceAndOpensTheTelegramLink() = Dart(oauth).use { dart ->
        val answer = dart.launch()
        assertNull(answer())
        assertEquals(LoginState.LAUNCHED, TelegramLoginState.state)
        val link = Uri.parse(dart.opened.single().dataString)
        assertEquals("tg", link.scheme)
        assertEquals("client-1", link.getQueryParameter("client_id"))
        assertEquals("openid profile", link.getQueryParameter("scope"))
        // The link carries the same state and challenge that the preferences hold, so a later
        // redirect can be checked against them.
        assertEquals(prefs.getString("state", null), link.getQueryParameter("state"))
        assertEquals(s256(prefs.getString("code_verifier", null)), link.getQueryParameter("code_challenge"))
        assertEquals("sampleapp://tglogin", prefs.getString("redirect_uri", null))
    }

    @Test
    fun failedLookupOpensTheWebLoginAndANetworkErrorFails() {
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every lookup on /crossapp gets a 503 with no body, and the login then falls back to the
        // web page on the same origin.
        failing.createContext("/crossapp") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        val origin = "http://127.0.0.1:${failing.address.port}"
        System.setProperty("telegram.oauth.origin", origin)
        Dart(oauth).use { dart ->
            dart.launch()
            val web = Uri.parse(dart.opened.single().dataString)
            assertEquals("$origin/auth", web.buildUpon().clearQuery().build().toString())
            assertEquals(prefs.getString("state", null), web.getQueryParameter("state"))
            assertEquals(LoginState.LAUNCHED, TelegramLoginState.state)

            // With the server stopped the lookup cannot connect at all. That case answers
            // "network" and returns the state to IDLE instead of opening the web page.
            failing.stop(0)
            assertEquals("network", dart.launch()()?.value)
            assertEquals(LoginState.IDLE, TelegramLoginState.state)
        }
    }

    @Test
    fun telegramLoginRejectsEmptyClientBusyAndSupersededCalls() = Dart(oauth).use { dart ->
        assertEquals(Dart.Answer("error", "failed", "clientId is required"), dart.call(login, "telegramLogin", mapOf("clientId" to " ")))
        val first = dart.launch()
        val second = dart.launch()
        assertEquals(Dart.Answer("error", "cancelled", "superseded by a new Telegram login"), first())
        assertNull(second())
        // Set by hand: while a code is being exchanged, a new login is refused as busy rather than
        // superseding it.
        TelegramLoginState.state = LoginState.EXCHANGING
        assertEquals("busy", dart.call(login, "telegramLogin", mapOf("clientId" to "client-1"))?.value)
    }

    @Test
    fun approvedLoginAnswersTheIdToken() = Dart(oauth).use { dart ->
        val answer = dart.call(login, "telegramLogin", mapOf("clientId" to "client-1", "scopes" to listOf("profile")))
        assertEquals("success", answer?.kind)
        // The second dot-separated part of the token is Base64 JSON, and its aud must equal the
        // clientId.
        val claims = JSONObject(String(Base64.decode((answer!!.value as String).split('.')[1], Base64.URL_SAFE)))
        assertEquals("client-1", claims.getString("aud"))
        assertEquals(LoginState.IDLE, TelegramLoginState.state)
        assertFalse(prefs.contains("code_verifier"))
    }

    @Test
    fun badRedirectsFailTheWaitingCall() = Dart(oauth).use { dart ->
        fun redirectFails(query: (state: String) -> String, expired: Boolean = false): Dart.Answer? {
            val answer = dart.launch()
            val state = prefs.getString("state", null)!!
            // 700_000 ms moves the start about 11.7 minutes back. commit writes at once, so the
            // redirect handling reads the new time.
            if (expired) prefs.edit().putLong("created_at", System.currentTimeMillis() - 700_000).commit()
            dart.redirect("sampleapp://tglogin?" + query(state))
            dart.pumpUntil(10_000) { answer() != null }
            return answer()
        }
        assertEquals(Dart.Answer("error", "failed", "Telegram login state mismatch"), redirectFails({ "code=abc&state=other" }))
        assertEquals(Dart.Answer("error", "failed", "access_denied"), redirectFails({ "state=$it&error=access_denied" }))
        assertEquals(Dart.Answer("error", "failed", "Telegram login returned no code"), redirectFails({ "state=$it" }))
        assertEquals(Dart.Answer("error", "failed", "Telegram login session expired"), redirectFails({ "code=abc&state=$it" }, expired = true))
        // The server refuses the unknown code, and the HTTP 400 status is kept in the answer's
        // message.
        val refused = redirectFails({ "code=unknown&state=$it" })
        assertEquals("failed", refused?.value)
        assertTrue(refused?.message, refused!!.message!!.startsWith("HTTP 400"))
    }

    @Test
    fun tokenWithNoCallWaitingIsKeptForTakePending() {
        // Closing the first Dart leaves the login launched with no call waiting, while the saved
        // state stays in the preferences.
        val link = Dart(oauth).use { dart ->
            dart.launch()
            dart.opened.single().dataString!!
        }
        Dart(oauth).use { dart ->
            dart.redirect(oauth.approve(link))
            // The exchange runs: the call waits for it.
            val waiting = dart.call(login, "telegramTakePending")
            assertEquals("success", waiting?.kind)
            assertTrue((waiting!!.value as String).count { it == '.' } == 2)
            // A second take finds nothing, so the token is handed out once.
            assertEquals(Dart.Answer("success", null), dart.call(login, "telegramTakePending"))
        }
    }

    @Test
    fun exchangeAndStartTimeoutsFailTheCall() = Dart(oauth).use { dart ->
        val exchange = dart.launch()
        // Pausing and resuming without a redirect, then 1.6 s of main-looper time, cancels the
        // call.
        dart.controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(Dart.Answer("error", "cancelled", "Telegram login was cancelled"), exchange())

        val start = dart.launch()
        // 601 s of main-looper time with the login left alone ends it as timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601))
        assertEquals(Dart.Answer("error", "failed", "Telegram login timed out"), start())
        assertEquals(LoginState.IDLE, TelegramLoginState.state)
    }

    @Test
    fun googleAvailableNeedsRecentPlayServices() = Dart(oauth).use { dart ->
        assertEquals(Dart.Answer("success", false), dart.call(login, "googleAvailable"))
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // 230815044 is one below the lowest version the check accepts, and 230815045 passes.
        packages.installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = 230815044 })
        assertEquals(Dart.Answer("success", false), dart.call(login, "googleAvailable"))
        packages.installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = 230815045 })
        assertEquals(Dart.Answer("success", true), dart.call(login, "googleAvailable"))
    }

    @Test
    fun parsersPreferTheirFirstFieldAndRejectBadJson() {
        // parseIdToken prefers id_token and falls back to result. Text that is not JSON gives
        // null.
        assertEquals("t", TelegramLoginUtil.parseIdToken("""{"id_token":"t","result":"r"}"""))
        assertEquals("r", TelegramLoginUtil.parseIdToken("""{"result":"r"}"""))
        assertNull(TelegramLoginUtil.parseIdToken("not json"))
        // parseTgUrl prefers a top-level url, then result.url. A result that is not an object
        // gives null.
        assertEquals("u", TelegramLoginUtil.parseTgUrl("""{"url":"u","result":{"url":"n"}}"""))
        assertEquals("n", TelegramLoginUtil.parseTgUrl("""{"result":{"url":"n"}}"""))
        assertNull(TelegramLoginUtil.parseTgUrl("""{"result":"n"}"""))
        // parseError returns the error field and treats an empty one as absent.
        assertEquals("bad", TelegramLoginUtil.parseError("""{"error":"bad","url":"u"}"""))
        assertNull(TelegramLoginUtil.parseError("""{"error":""}"""))
    }

    @Test
    fun onlyTheTwoRedirectsAreLoginRedirects() {
        // The custom scheme with host tglogin is accepted, and so is https on the default port
        // with path /tglogin, trailing slash allowed. An explicit port, another path or plain http
        // is rejected.
        assertTrue(TelegramLoginState.isLoginRedirect(Uri.parse("sampleapp://tglogin?code=1")))
        assertTrue(TelegramLoginState.isLoginRedirect(Uri.parse("https://login-redirect.example/tglogin/")))
        assertFalse(TelegramLoginState.isLoginRedirect(Uri.parse("https://login-redirect.example:8443/tglogin")))
        assertFalse(TelegramLoginState.isLoginRedirect(Uri.parse("https://login-redirect.example/other")))
        assertFalse(TelegramLoginState.isLoginRedirect(Uri.parse("http://login-redirect.example/tglogin")))
    }

    @Test
    fun staleCallbacksAndTimeoutsChangeNothing() {
        // Generation 5 is current, so objects tagged 4 belong to an earlier login.
        TelegramLoginState.generation = 5
        TelegramLoginState.state = LoginState.LAUNCHED
        // Both stale timeouts are ignored, whatever their second argument.
        LoginTimeout(4, 1).run()
        LoginTimeout(4, 0).run()
        assertEquals(LoginState.LAUNCHED, TelegramLoginState.state)
        TelegramLoginState.state = LoginState.EXCHANGING
        // A stale callback neither changes the state nor stores its token.
        TelegramCallbackHandler(4, 0).invoke(LoginData("old"))
        assertEquals(LoginState.EXCHANGING, TelegramLoginState.state)
        assertNull(TelegramLoginState.pendingToken)
        // The exchange timeout spares a login whose code is already being exchanged.
        LoginTimeout(5, 0).run()
        assertEquals(LoginState.EXCHANGING, TelegramLoginState.state)
    }
}
