/*
 * Pairs an error code with a message; toString prints both fields.
 */
package app.telegram.login

data class LoginError(val code: String, val message: String) {
    override fun toString() = "LoginError(code=$code, message=$message)"
}
