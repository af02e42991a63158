package app.telegram.login

import common.CrossAppResult

/** The cross-app lookup gave a link that opens the Telegram app. */
class TelegramAppLink(val url: String) : CrossAppResult()
