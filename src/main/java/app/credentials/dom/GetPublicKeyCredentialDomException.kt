/*
 * Wraps a framework DOM error as a get-credential exception. The type string is the get-specific
 * prefix plus the error's name, and it goes to the base constructor with the message.
 */
package app.credentials.dom

import app.credentials.domerror.FrameworkDomError
import app.credentials.errors.GetCredentialException

class GetPublicKeyCredentialDomException : GetCredentialException {
    companion object {
        const val DEFAULT_CODE: Int = 0
        const val TYPE_CODE: Int = 0

        private fun typeOf(frameworkException: FrameworkDomError): String {
            // The prefix differs from the create variant, so the two exception kinds keep separate
            // types.
            val str = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" + frameworkException.frameworkExceptionName
            return if (str.length > 0) str else throw IllegalArgumentException("type must not be empty")
        }
    }

    constructor(frameworkException: FrameworkDomError, errorMessage: String?) : super(errorMessage, typeOf(frameworkException))
}
