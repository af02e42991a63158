package app.telegram.login

/** The outcome of redeeming a code at the token endpoint. */
sealed class ExchangeResult {
    class Success(val idToken: String) : ExchangeResult()

    class Failure(val error: LoginError) : ExchangeResult()
}
