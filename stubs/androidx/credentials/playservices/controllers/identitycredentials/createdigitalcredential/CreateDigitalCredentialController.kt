// Stand-in for the Credential Manager's create-digital-credential controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential

import app.credentials.api.CreateCredentialResult
import standin.logCall

class CreateDigitalCredentialController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$274CEehyqW22xyQS_KeKm1ZXMUE`(controller: CreateDigitalCredentialController, result: CreateCredentialResult): Any? = logCall("CreateDigitalCredentialController.\$r8\$lambda\$274CEehyqW22xyQS_KeKm1ZXMUE")
    }
}
