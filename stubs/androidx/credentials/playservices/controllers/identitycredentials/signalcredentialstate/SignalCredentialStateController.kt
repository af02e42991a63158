// Stand-in for the Credential Manager's signal-credential-state controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate

import app.credentials.api.CredentialCallback
import app.credentials.api.SignalStateResult
import kotlin.jvm.internal.r_2

class SignalCredentialStateController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$a1iprMjAVocEOB93f2u_yyTumBs`(credentialManager: CredentialCallback, callback: r_2): Any? {
            android.util.Log.d("StandIn", "SignalCredentialStateController.\$r8\$lambda\$a1iprMjAVocEOB93f2u_yyTumBs")
            return null
        }

        @JvmStatic
        fun `$r8$lambda$KrTtx6vXoS47G4MDU3Ul3ZfTkJ4`(callback: CredentialCallback, result: SignalStateResult): Any? {
            android.util.Log.d("StandIn", "SignalCredentialStateController.\$r8\$lambda\$KrTtx6vXoS47G4MDU3Ul3ZfTkJ4")
            return null
        }
    }
}
