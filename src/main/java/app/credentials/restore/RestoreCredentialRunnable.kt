/*
 * Packages one deferred controller call as a Runnable, so it can be handed to an executor or a
 * handler. The kind fixed at construction picks the static callback that receives the stored
 * manager and callback. Kinds 0, 1 and 2 go to the create-restore, get-restore and signal-state
 * controllers, and any other value goes to the Play Services provider.
 */
package app.credentials.restore

import app.credentials.api.CredentialCallback
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController
import kotlin.jvm.internal.r_2

class RestoreCredentialRunnable(@JvmField val credentialManager: CredentialCallback, @JvmField val callback: r_2, @JvmField val kind: Int) : Runnable {

    override fun run() {
        // Any kind outside 0 to 2, negatives included, takes the else branch rather than failing.
        when (kind) {
            0 -> CredentialProviderCreateRestoreCredentialController.`$r8$lambda$eUq3UCbIYQWF59tCZiY4H25mYZU`(credentialManager, callback)
            1 -> CredentialProviderGetRestoreCredentialController.`$r8$lambda$vw_ntyNwI101GixVLVll1_GMkj4`(credentialManager, callback)
            2 -> SignalCredentialStateController.`$r8$lambda$a1iprMjAVocEOB93f2u_yyTumBs`(credentialManager, callback)
            else -> CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(credentialManager, callback)
        }
    }
}
