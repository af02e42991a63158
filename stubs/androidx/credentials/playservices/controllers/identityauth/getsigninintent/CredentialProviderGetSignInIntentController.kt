// Stand-in for the Credential Manager's get-sign-in-intent controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identityauth.getsigninintent

import app.credentials.api.SignInResponse
import app.credentials.errors.SignInFailure
import app.credentials.errors.SignInIntentFailure
import kotlin.jvm.internal.r_2
import standin.logCall

class CredentialProviderGetSignInIntentController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$jigFRmIFm0Qy9WlfkuNIm3MbEEk`(controller: CredentialProviderGetSignInIntentController, failure: SignInFailure): Any? = logCall("CredentialProviderGetSignInIntentController.\$r8\$lambda\$jigFRmIFm0Qy9WlfkuNIm3MbEEk")

        @JvmStatic
        fun `$r8$lambda$fNn2sods0o4EhIetJSRAYQ11CJQ`(controller: CredentialProviderGetSignInIntentController, request: r_2): Any? = logCall("CredentialProviderGetSignInIntentController.\$r8\$lambda\$fNn2sods0o4EhIetJSRAYQ11CJQ")

        @JvmStatic
        fun `$r8$lambda$qynShnDH1EKYkeaXnveY_I0znos`(controller: CredentialProviderGetSignInIntentController, response: SignInResponse): Any? = logCall("CredentialProviderGetSignInIntentController.\$r8\$lambda\$qynShnDH1EKYkeaXnveY_I0znos")

        @JvmStatic
        fun `$r8$lambda$Cmnu7D1xBd3C_XXquA4NODPoz0k`(controller: CredentialProviderGetSignInIntentController, failure: SignInIntentFailure): Any? = logCall("CredentialProviderGetSignInIntentController.\$r8\$lambda\$Cmnu7D1xBd3C_XXquA4NODPoz0k")
    }
}
