/*
 * Defers one of two companion callbacks on the shared controller type behind an Action, and
 * returns that callback's result.
 */
package app.credentials.tasks

import androidx.credentials.playservices.controllers.CredentialProviderController
import app.functions.Action
import app.functions.ResultCallback
import kotlin.jvm.internal.r_2

class ControllerSupplier(@JvmField val controller: ResultCallback, @JvmField val request: r_2, @JvmField val kind: Int) : Action {

    override fun invoke(): Any? {
        // Only kind 0 is singled out; every other value uses the second callback.
        return when (kind) {
            0 -> CredentialProviderController.Companion.`$r8$lambda$gJXSR3NACyPlTRlP79kwjKj4Ji4`(controller, request)
            else -> CredentialProviderController.Companion.`$r8$lambda$frtSp_QNAEdzTZHBCRu3VcqA_Pg`(controller, request)
        }
    }
}
