// Stand-in for the Credential Manager's create-public-key-credential controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential

import app.credentials.api.CreateCredentialResult
import app.credentials.api.CredentialCallback
import app.credentials.errors.CreateCredentialException
import standin.logCall

class CreatePublicKeyCredentialController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$BRPev__kVq7w295qbsSiomk3uFU`(callback: CredentialCallback, exception: CreateCredentialException): Any? = logCall("CreatePublicKeyCredentialController.\$r8\$lambda\$BRPev__kVq7w295qbsSiomk3uFU")

        @JvmStatic
        fun `$r8$lambda$87J9bQWIR7JRQRUDAAURv25N6wY`(controller: CreatePublicKeyCredentialController, result: CreateCredentialResult): Any? = logCall("CreatePublicKeyCredentialController.\$r8\$lambda\$87J9bQWIR7JRQRUDAAURv25N6wY")
    }
}
