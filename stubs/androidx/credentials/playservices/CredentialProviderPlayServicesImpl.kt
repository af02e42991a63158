// Stand-in for the Credential Manager's Play services provider: each static member only logs its call.
package androidx.credentials.playservices

import app.credentials.api.CredentialCallback
import java.util.concurrent.Executor
import kotlin.jvm.internal.r_2
import standin.logCall

class CredentialProviderPlayServicesImpl {
    companion object {
        @JvmStatic
        fun `$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(credentialManager: CredentialCallback, callback: r_2): Any? = logCall("CredentialProviderPlayServicesImpl.\$r8\$lambda\$EfEsA0oxTYc7AqOZZSNy2cLCz_o")

        @JvmStatic
        fun `$r8$lambda$_y5WH3MEXM44F4UiflADvlnUoCA`(executor: Executor, credentialManager: CredentialCallback, callback: r_2): Any? = logCall("CredentialProviderPlayServicesImpl.\$r8\$lambda\$_y5WH3MEXM44F4UiflADvlnUoCA")
    }
}
