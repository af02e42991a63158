// Stand-in for the Credential Manager's base controller: each static member only logs its call.
package androidx.credentials.playservices.controllers

import app.credentials.api.CredentialCallback
import app.functions.ResultCallback
import kotlin.jvm.internal.r_2
import standin.logCall

class CredentialProviderController {
    companion object {
        @JvmStatic
        fun `$r8$lambda$6Usb3RlKxkx2BBb45dTT9Y_sTP8`(callback: CredentialCallback, argument: Any?): Any? = logCall("CredentialProviderController.\$r8\$lambda\$6Usb3RlKxkx2BBb45dTT9Y_sTP8")

        @JvmStatic
        fun `$r8$lambda$gJXSR3NACyPlTRlP79kwjKj4Ji4`(controller: ResultCallback, request: r_2): Any? = logCall("CredentialProviderController.\$r8\$lambda\$gJXSR3NACyPlTRlP79kwjKj4Ji4")

        @JvmStatic
        fun `$r8$lambda$frtSp_QNAEdzTZHBCRu3VcqA_Pg`(controller: ResultCallback, request: r_2): Any? = logCall("CredentialProviderController.\$r8\$lambda\$frtSp_QNAEdzTZHBCRu3VcqA_Pg")
    }
}
