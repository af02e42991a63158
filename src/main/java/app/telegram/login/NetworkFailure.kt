package app.telegram.login

import common.CrossAppResult

/** The cross-app lookup failed with an I/O error. */
class NetworkFailure(val message: String) : CrossAppResult()
