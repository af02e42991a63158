package app.credentials.errors

/**
 * Subclasses supply the type string, but only the message reaches Exception.
 */
abstract class CreateCredentialException : Exception {
    companion object {
        const val ERROR_CODE: Int = 0
    }

    // The type is only validated by the caller; the exception keeps the message alone.
    constructor(errorMessage: CharSequence?, type: String) : super(errorMessage?.toString())
}
