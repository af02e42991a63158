package app.session

/** The PKCE login that was started and waits for its redirect. */
data class PendingLogin(
    val clientId: String,
    val redirectUri: String,
    val codeVerifier: String,
    val state: String,
    val createdAt: Long,
)
