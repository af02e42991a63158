package app.login

import app.telegram.login.LoginError
import app.telegram.login.LoginErrorListener

/**
 * The login could not start. Delivered as a failed call, guarded by generation so it cannot
 * fail the call that replaced it.
 */
internal class LoginErrorHandler(val generation: Int) : LoginErrorListener {
	override fun onError(error: LoginError) {
		if (generation != TelegramLoginState.generation || TelegramLoginState.state != LoginState.STARTING) return
		TelegramLoginState.state = LoginState.IDLE
		TelegramLoginState.cancelTimeouts()
		TelegramLoginState.replyFailure(error)
	}
}
