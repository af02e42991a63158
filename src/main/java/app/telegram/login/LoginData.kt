/*
 * Carries an ID token, with toString redacting the token from printed output.
 */
package app.telegram.login

data class LoginData(val idToken: String) {
    override fun toString() = "LoginData(idToken=<redacted>)"
}
