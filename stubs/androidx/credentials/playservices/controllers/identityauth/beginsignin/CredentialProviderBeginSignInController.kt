// Stand-in for the Credential Manager's begin-sign-in controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identityauth.beginsignin

import app.credentials.api.SignInResponse
import app.credentials.errors.SignInFailure
import kotlin.jvm.internal.r_2
import standin.logCall

class CredentialProviderBeginSignInController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$_RaDe6ZUbrDHSJWX8gfn1FerUD0`(controller: CredentialProviderBeginSignInController, failure: SignInFailure): Any? = logCall("CredentialProviderBeginSignInController.\$r8\$lambda\$_RaDe6ZUbrDHSJWX8gfn1FerUD0")

        @JvmStatic
        fun `$r8$lambda$7zoW7PVK_eq8WIYlTX7GtGZEz6c`(controller: CredentialProviderBeginSignInController, response: SignInResponse): Any? = logCall("CredentialProviderBeginSignInController.\$r8\$lambda\$7zoW7PVK_eq8WIYlTX7GtGZEz6c")

        @JvmStatic
        fun `$r8$lambda$bX94tmVfw35tJWeqEKGAQZzZkaQ`(controller: CredentialProviderBeginSignInController, request: r_2): Any? = logCall("CredentialProviderBeginSignInController.\$r8\$lambda\$bX94tmVfw35tJWeqEKGAQZzZkaQ")
    }
}
