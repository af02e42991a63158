/*
 * Packages one deferred controller call that also needs an executor as an Action, and invoke
 * returns whatever the callee returns. Kind 0 selects the create-restore controller, 1 the
 * get-restore controller, and anything else the Play Services provider. The executor, manager and
 * callback pass through unchanged.
 */
package app.credentials.restore

import app.credentials.api.CredentialCallback
import app.functions.Action
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.credentials.playservices.controllers.blockstore.createrestorecredential.CredentialProviderCreateRestoreCredentialController
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController
import java.util.concurrent.Executor
import kotlin.jvm.internal.r_2

class RestoreCredentialSupplier(@JvmField val executor: Executor, @JvmField val credentialManager: CredentialCallback, @JvmField val callback: r_2, @JvmField val kind: Int) : Action {

    override fun invoke(): Any? {
        // This when has no signal-state branch, so kind 2 reaches the provider here, unlike in the
        // restore Runnable.
        return when (kind) {
            0 -> CredentialProviderCreateRestoreCredentialController.`$r8$lambda$m3eMPmtTcPuEZFWq6z54Iqoh7qc`(executor, credentialManager, callback)
            1 -> CredentialProviderGetRestoreCredentialController.`$r8$lambda$Qr2yod4HQKAhMYR2yqtwdQMONlk`(executor, credentialManager, callback)
            else -> CredentialProviderPlayServicesImpl.`$r8$lambda$_y5WH3MEXM44F4UiflADvlnUoCA`(executor, credentialManager, callback)
        }
    }
}
