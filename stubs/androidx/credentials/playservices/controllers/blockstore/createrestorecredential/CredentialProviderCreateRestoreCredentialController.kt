// Stand-in for the Credential Manager's create-restore-credential controller: each static member only logs its call.
package androidx.credentials.playservices.controllers.blockstore.createrestorecredential

import app.credentials.api.CredentialCallback
import java.util.concurrent.Executor
import kotlin.jvm.internal.r_2
import standin.logCall

class CredentialProviderCreateRestoreCredentialController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$eUq3UCbIYQWF59tCZiY4H25mYZU`(credentialManager: CredentialCallback, callback: r_2): Any? = logCall("CredentialProviderCreateRestoreCredentialController.\$r8\$lambda\$eUq3UCbIYQWF59tCZiY4H25mYZU")

        @JvmStatic
        fun `$r8$lambda$m3eMPmtTcPuEZFWq6z54Iqoh7qc`(executor: Executor, credentialManager: CredentialCallback, callback: r_2): Any? = logCall("CredentialProviderCreateRestoreCredentialController.\$r8\$lambda\$m3eMPmtTcPuEZFWq6z54Iqoh7qc")
    }
}
