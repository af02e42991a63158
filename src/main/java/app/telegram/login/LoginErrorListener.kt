/*
 * A listener, usable as a lambda, that receives one LoginError per call.
 */
package app.telegram.login

fun interface LoginErrorListener {
    fun onError(error: LoginError)
}
