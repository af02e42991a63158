// Stand-in for the Credential Manager's get-restore-credential controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.blockstore.getrestorecredential

import app.credentials.api.CredentialCallback
import java.util.concurrent.Executor
import kotlin.jvm.internal.r_2
import standin.logCall

class CredentialProviderGetRestoreCredentialController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$vw_ntyNwI101GixVLVll1_GMkj4`(credentialManager: CredentialCallback, callback: r_2): Any? = logCall("CredentialProviderGetRestoreCredentialController.\$r8\$lambda\$vw_ntyNwI101GixVLVll1_GMkj4")

        @JvmStatic
        fun `$r8$lambda$Qr2yod4HQKAhMYR2yqtwdQMONlk`(executor: Executor, credentialManager: CredentialCallback, callback: r_2): Any? = logCall("CredentialProviderGetRestoreCredentialController.\$r8\$lambda\$Qr2yod4HQKAhMYR2yqtwdQMONlk")
    }
}
