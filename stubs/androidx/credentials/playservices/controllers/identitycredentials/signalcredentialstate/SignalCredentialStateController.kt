// Stand-in for the Credential Manager's signal-credential-state controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate

import app.credentials.api.CredentialCallback
import app.credentials.api.SignalStateResult
import kotlin.jvm.internal.r_2
import standin.logCall

class SignalCredentialStateController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$a1iprMjAVocEOB93f2u_yyTumBs`(credentialManager: CredentialCallback, callback: r_2): Any? = logCall("SignalCredentialStateController.\$r8\$lambda\$a1iprMjAVocEOB93f2u_yyTumBs")

        @JvmStatic
        fun `$r8$lambda$KrTtx6vXoS47G4MDU3Ul3ZfTkJ4`(callback: CredentialCallback, result: SignalStateResult): Any? = logCall("SignalCredentialStateController.\$r8\$lambda\$KrTtx6vXoS47G4MDU3Ul3ZfTkJ4")
    }
}
