package app.login

import app.telegram.login.LoginError

/**
 * Kind 1 is the start timeout, kind 0 the exchange timeout armed when the activity returns while
 * the login is launched. Firing for the current [generation] in those states ends the login and
 * fails the pending call.
 */
internal class LoginTimeout(private val generation: Int, private val kind: Int) : Runnable {
	override fun run() {
		if (generation != TelegramLoginState.generation) return
		val state = TelegramLoginState.state
		val live = if (kind == 0) state == LoginState.LAUNCHED else state == LoginState.STARTING || state == LoginState.LAUNCHED
		if (!live) return
		TelegramLoginState.state = LoginState.IDLE
		TelegramLoginState.cancelTimeouts()
		TelegramLoginState.replyFailure(
				if (kind == 0) LoginError("cancelled", "Telegram login was cancelled")
				else LoginError("failed", "Telegram login timed out"))
	}
}
