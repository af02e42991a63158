package app.telegram.login

import app.login.TelegramCallbackHandler

/** Why a redirect ended: a token, or the failure that the waiting call gets. */
enum class LoginCallbackReason {
    SUCCESS,
    SESSION_EXPIRED,
    INVALID_STATE,
    AUTH_ERROR,
    MISSING_CODE,
    EXCHANGE_FAILED,
}

/** Hands [reason] to the handler: SUCCESS as LoginData, the others as a LoginError. */
internal fun TelegramCallbackHandler.handle(reason: LoginCallbackReason, payload: Any?) =
    invoke(
        when (reason) {
            LoginCallbackReason.SUCCESS -> LoginData((payload as ExchangeResult.Success).idToken)
            LoginCallbackReason.SESSION_EXPIRED -> LoginError("failed", "Telegram login session expired")
            LoginCallbackReason.INVALID_STATE -> LoginError("failed", "Telegram login state mismatch")
            LoginCallbackReason.AUTH_ERROR -> LoginError("failed", payload as String)
            LoginCallbackReason.MISSING_CODE -> LoginError("failed", "Telegram login returned no code")
            LoginCallbackReason.EXCHANGE_FAILED -> (payload as ExchangeResult.Failure).error
        },
    )
