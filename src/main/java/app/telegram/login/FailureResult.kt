package app.telegram.login

import common.CrossAppResult

/** The cross-app lookup failed; the web login is used instead. */
class FailureResult(val message: String) : CrossAppResult()
