// Stand-in for the Credential Manager's create-password-credential controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential

import app.credentials.api.CreateCredentialResult
import standin.logCall

class CreatePasswordCredentialController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$XIRfo0sGk007R50jaDwwyr4p0aU`(controller: CreatePasswordCredentialController, result: CreateCredentialResult): Any? = logCall("CreatePasswordCredentialController.\$r8\$lambda\$XIRfo0sGk007R50jaDwwyr4p0aU")
    }
}
