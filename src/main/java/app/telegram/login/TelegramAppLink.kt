package app.telegram.login

import common.Lazies

/** The cross-app lookup gave a link that opens the Telegram app. */
class TelegramAppLink(val url: String) : Lazies()
