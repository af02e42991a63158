package app.telegram.login

import common.Lazies

/** The cross-app lookup failed with an I/O error. */
class NetworkFailure(val message: String) : Lazies()
