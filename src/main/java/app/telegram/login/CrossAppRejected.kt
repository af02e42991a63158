package app.telegram.login

import common.CrossAppResult

/** The cross-app endpoint answered with an error; no web fallback. */
class CrossAppRejected(val message: String) : CrossAppResult()
