package app.telegram.login

import common.Lazies

/** The cross-app lookup failed; the web login is used instead. */
class FailureResult(val message: String) : Lazies()
