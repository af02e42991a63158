/*
 * Collects many unrelated deferred callbacks behind one Runnable type, so one class can be posted
 * to handlers, executors and job services. Each instance holds an untyped target, an untyped
 * argument and a kind. run casts both values to the types that kind expects and forwards them, so
 * a mismatched pair fails with a cast error only when it runs. Kinds 0 to 15 reach credential
 * controllers, 16 to 20 purchase handlers, 21 a back-callback host, and 22 to 24 run work and post
 * results onward. Any other kind delivers a typeface.
 */
package app.credentials.tasks

import android.app.job.JobParameters
import android.app.job.JobService
import android.graphics.Typeface
import androidx.credentials.playservices.controllers.CredentialProviderController
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.beginsignin.b_2
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate.SignalCredentialStateController
import com.amazon.device.iap.model.RequestId
import com.android.billingclient.api.BillingResult
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.amazon.handler.ProductDataHandler
import com.revenuecat.purchases.amazon.handler.UserDataHandler
import com.revenuecat.purchases.common.Dispatcher
import com.revenuecat.purchases.google.BillingWrapper
import app.ui.callbacks.BackDispatcher
import app.ui.callbacks.BackInvokerHost
import app.credentials.api.CreateCredentialResult
import app.credentials.api.CredentialCallback
import app.credentials.api.SignInResponse
import app.credentials.api.SignalStateResult
import app.credentials.errors.CreateCredentialException
import app.credentials.errors.SignInFailure
import app.credentials.errors.SignInIntentFailure
import app.fonts.TypefaceCallback
import app.functions.Action
import app.functions.ResultCallback
import app.integrity.IntegrityChannelHandler
import app.integrity.IntegrityVerifier
import app.telegram.login.TelegramLoginUtil
import app.results.EmptyResult
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.r_2

// Runs one of several deferred callbacks, selected by kind.
class CredentialTaskRunnable(@JvmField val target: Any?, @JvmField val kind: Int, @JvmField val argument: Any?) : Runnable {

    /**
     * Kinds above 24 and all negative kinds fall to the final branch, which casts the target to a
     * typeface callback and the argument to a Typeface.
     */
    override fun run() {
        when (kind) {
            // Kind 0 passes the argument without a cast, so it is the one branch that accepts any
            // value, null included; elsewhere a null argument fails its non-null cast.
            0 -> CredentialProviderController.`$r8$lambda$6Usb3RlKxkx2BBb45dTT9Y_sTP8`(target as CredentialCallback, argument)
            1 -> {
                val service: JobService = target as JobInfoSchedulerService
                val params = argument as JobParameters
                JobInfoSchedulerService.a
                // Passing false to jobFinished reports the job as done and does not ask the
                // scheduler to reschedule it.
                service.jobFinished(params, false)
            }
            2 -> SignalCredentialStateController.`$r8$lambda$KrTtx6vXoS47G4MDU3Ul3ZfTkJ4`(target as CredentialCallback, argument as SignalStateResult)
            // Kinds 3 to 5 share the begin-sign-in controller as target and differ only in
            // argument type: a failure, a response, or a third value.
            3 -> CredentialProviderBeginSignInController.`$r8$lambda$_RaDe6ZUbrDHSJWX8gfn1FerUD0`(target as CredentialProviderBeginSignInController, argument as SignInFailure)
            4 -> CredentialProviderBeginSignInController.`$r8$lambda$7zoW7PVK_eq8WIYlTX7GtGZEz6c`(target as CredentialProviderBeginSignInController, argument as SignInResponse)
            5 -> CredentialProviderBeginSignInController.`$r8$lambda$bX94tmVfw35tJWeqEKGAQZzZkaQ`(target as CredentialProviderBeginSignInController, argument as r_2)
            6 -> CredentialProviderCreatePasswordController.`$r8$lambda$Ouy92hLAUwNAoROWelNBYm7ZzyE`(target as CredentialProviderCreatePasswordController, argument as CreateCredentialResult)
            7 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$JQpD973YytEMzThng4Yv_N47YvY`(target as CredentialProviderCreatePublicKeyCredentialController, argument as CreateCredentialResult)
            // Kinds 8 to 11 follow the same pattern for the sign-in intent controller, with two
            // separate failure types.
            8 -> CredentialProviderGetSignInIntentController.`$r8$lambda$jigFRmIFm0Qy9WlfkuNIm3MbEEk`(target as CredentialProviderGetSignInIntentController, argument as SignInFailure)
            9 -> CredentialProviderGetSignInIntentController.`$r8$lambda$fNn2sods0o4EhIetJSRAYQ11CJQ`(target as CredentialProviderGetSignInIntentController, argument as r_2)
            10 -> CredentialProviderGetSignInIntentController.`$r8$lambda$qynShnDH1EKYkeaXnveY_I0znos`(target as CredentialProviderGetSignInIntentController, argument as SignInResponse)
            11 -> CredentialProviderGetSignInIntentController.`$r8$lambda$Cmnu7D1xBd3C_XXquA4NODPoz0k`(target as CredentialProviderGetSignInIntentController, argument as SignInIntentFailure)
            12 -> CreateDigitalCredentialController.`$r8$lambda$274CEehyqW22xyQS_KeKm1ZXMUE`(target as CreateDigitalCredentialController, argument as CreateCredentialResult)
            13 -> CreatePasswordCredentialController.`$r8$lambda$XIRfo0sGk007R50jaDwwyr4p0aU`(target as CreatePasswordCredentialController, argument as CreateCredentialResult)
            // Like kinds 0 and 2, kind 14 targets the caller's callback instead of a controller
            // instance; here it carries a creation exception.
            14 -> CreatePublicKeyCredentialController.`$r8$lambda$BRPev__kVq7w295qbsSiomk3uFU`(target as CredentialCallback, argument as CreateCredentialException)
            15 -> CreatePublicKeyCredentialController.`$r8$lambda$87J9bQWIR7JRQRUDAAURv25N6wY`(target as CreatePublicKeyCredentialController, argument as CreateCredentialResult)
            16 -> ProductDataHandler.a(target as ProductDataHandler, argument as RequestId)
            17 -> UserDataHandler.a(target as UserDataHandler, argument as RequestId)
            // Kinds 18 and 19 swap the usual roles: the runnable or billing result is the target,
            // and the dispatcher or wrapper is the argument.
            18 -> Dispatcher.a(target as Runnable, argument as Dispatcher)
            19 -> BillingWrapper.d(target as BillingResult, argument as BillingWrapper)
            20 -> BillingWrapper.e(target as ResultCallback, argument as PurchasesError)
            21 -> BackInvokerHost.addObserverForBackInvoker(target as BackInvokerHost, argument as BackDispatcher)
            22 -> {
                val action = target as Action
                val callback = argument as ResultCallback
                try {
                    // The action runs on the current thread and its return value is dropped. On
                    // success nothing here touches the callback.
                    action.invoke()
                } catch (throwable: Throwable) {
                    // A throw is not rethrown. The throwable and the callback go into a task
                    // posted to the main thread.
                    TelegramLoginUtil.postToMainThread(b_2(callback, 21, throwable))
                }
            }
            23 -> {
                val handler = target as IntegrityChannelHandler
                val result = argument as MethodChannel.Result
                // Verification runs on the current thread. Any throwable becomes
                // EmptyResult.VALUE, so a reply is still posted when verification fails.
                val outcome: Any? = try {
                    IntegrityVerifier.verify(handler.context)
                } catch (throwable: Throwable) {
                    EmptyResult.VALUE
                }
                // The reply becomes a new kind-24 task with the channel result as target. It is
                // posted to the main handler, so success is called from that handler's thread.
                IntegrityChannelHandler.mainHandler.value.post(CredentialTaskRunnable(result, 24, outcome))
            }
            24 -> {
                // Within this class, kind 24 is created only by kind 23. The argument, which may
                // be EmptyResult.VALUE, becomes the success value.
                val result = target as MethodChannel.Result
                // Failures while replying are ignored.
                try {
                    result.success(argument)
                } catch (ignored: Throwable) {
                }
            }
            else -> (target as TypefaceCallback).onTypefaceReady(argument as Typeface)
        }
    }
}
