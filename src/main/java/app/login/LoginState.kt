package app.login

/** Where the Telegram login stands: idle, starting (PKCE and lookup), launched, or exchanging a code. */
internal enum class LoginState {
	IDLE,
	STARTING,
	LAUNCHED,
	EXCHANGING,
}
