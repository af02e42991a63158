// Stand-in for the Credential Manager's create-password controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identityauth.createpassword

import app.credentials.api.CreateCredentialResult
import standin.logCall

class CredentialProviderCreatePasswordController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$Ouy92hLAUwNAoROWelNBYm7ZzyE`(controller: CredentialProviderCreatePasswordController, result: CreateCredentialResult): Any? = logCall("CredentialProviderCreatePasswordController.\$r8\$lambda\$Ouy92hLAUwNAoROWelNBYm7ZzyE")
    }
}
