// Stand-in for the Credential Manager's create-passkey controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identityauth.createpublickeycredential

import app.credentials.api.CreateCredentialResult
import standin.logCall

class CredentialProviderCreatePublicKeyCredentialController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$JQpD973YytEMzThng4Yv_N47YvY`(controller: CredentialProviderCreatePublicKeyCredentialController, result: CreateCredentialResult): Any? = logCall("CredentialProviderCreatePublicKeyCredentialController.\$r8\$lambda\$JQpD973YytEMzThng4Yv_N47YvY")
    }
}
