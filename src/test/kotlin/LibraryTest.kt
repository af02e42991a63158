/*
 * Exercises classes that pick their behaviour by an integer kind, plus activity callbacks, random
 * sources, DOM exceptions and the shared preferences store. Most checks read the messages logged
 * under the StandIn tag through standIns and compare their count and order. Counts within a test
 * therefore build on every earlier call in it. The main looper is idled wherever the code posts
 * work instead of running it at once.
 */
import android.app.job.JobParameters
import android.graphics.Typeface
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.view.Menu
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.credentials.api.CreateCredentialResult
import app.credentials.api.CredentialCallback
import app.credentials.api.SignInResponse
import app.credentials.api.SignalStateResult
import app.credentials.dom.CreatePublicKeyCredentialDomException
import app.credentials.dom.GetPublicKeyCredentialDomException
import app.credentials.domerror.FrameworkDomError
import app.credentials.errors.SignInFailure
import app.credentials.errors.SignInIntentFailure
import app.credentials.restore.RestoreCredentialRunnable
import app.credentials.restore.RestoreCredentialSupplier
import app.credentials.tasks.ControllerSupplier
import app.credentials.tasks.CredentialTaskRunnable
import app.fonts.TypefaceCallback
import app.functions.Action
import app.functions.ResultCallback
import app.ui.callbacks.ActivityTask
import app.ui.callbacks.BackDispatcher
import app.ui.callbacks.FirstDrawReporter
import app.ui.callbacks.HostActivity
import app.ui.callbacks.LifecycleEventHandler
import app.ui.callbacks.ReceiverAction
import app.util.random.ConcurrentRandomSource
import app.util.random.ThreadLocalRandomSource
import com.amazon.device.iap.model.RequestId
import com.android.billingclient.api.BillingResult
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.amazon.handler.ProductDataHandler
import com.revenuecat.purchases.amazon.handler.UserDataHandler
import com.revenuecat.purchases.common.Dispatcher
import com.revenuecat.purchases.google.BillingWrapper
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.getSharedPreferencesDataStore
import io.flutter.plugins.sharedpreferences.storeDouble
import io.flutter.plugins.sharedpreferences.storeInt
import java.time.Duration
import java.util.Random
import java.util.concurrent.Executor
import kotlin.jvm.internal.r_2
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Counts onCreateOptionsMenu calls so a test can see the options menu being rebuilt.
     */
    class MenuActivity : HostActivity() {
        var menus = 0

        override fun onCreateOptionsMenu(menu: Menu): Boolean {
            menus++
            return true
        }
    }

    /**
     * Returns the message of each log entry under the StandIn tag, in logging order.
     */
    private fun standIns() = ShadowLog.getLogsForTag("StandIn").map { it.msg }

    @Test
    fun credentialAndBillingCallbacksDispatchByKind() {
        val callback = object : CredentialCallback {}
        val resultCallback = object : ResultCallback {}
        val created = object : CreateCredentialResult {}
        val job = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        val params = JobParameters(null, "", 1, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        var backs = 0
        // Each triple is a kind, a target and an argument for CredentialTaskRunnable. The kind
        // decides what is done with the target and the argument.
        val cases = listOf(
            Triple(0, callback, "x"),
            Triple(1, job, params),
            Triple(2, callback, object : SignalStateResult {}),
            Triple(3, CredentialProviderBeginSignInController(), object : SignInFailure {}),
            Triple(4, CredentialProviderBeginSignInController(), object : SignInResponse {}),
            Triple(5, CredentialProviderBeginSignInController(), r_2()),
            Triple(6, CredentialProviderCreatePasswordController(), created),
            Triple(7, CredentialProviderCreatePublicKeyCredentialController(), created),
            Triple(8, CredentialProviderGetSignInIntentController(), object : SignInFailure {}),
            Triple(9, CredentialProviderGetSignInIntentController(), r_2()),
            Triple(10, CredentialProviderGetSignInIntentController(), object : SignInResponse {}),
            Triple(11, CredentialProviderGetSignInIntentController(), object : SignInIntentFailure {}),
            Triple(12, CreateDigitalCredentialController(), created),
            Triple(13, CreatePasswordCredentialController(), created),
            Triple(14, callback, CreatePublicKeyCredentialDomException(FrameworkDomError("NotAllowedError"), "no")),
            Triple(15, CreatePublicKeyCredentialController(), created),
            Triple(16, ProductDataHandler(), RequestId()),
            Triple(17, UserDataHandler(), RequestId()),
            Triple(18, Runnable {}, Dispatcher()),
            Triple(19, BillingResult(), BillingWrapper()),
            Triple(20, resultCallback, PurchasesError()),
            Triple(21, host, BackDispatcher { backs++ }),
        )
        // Runs all 22 cases one after another on the test thread.
        for ((kind, target, argument) in cases) CredentialTaskRunnable(target, kind, argument).run()
        val logged = standIns()
        // There are 22 cases but only 20 messages, so not every kind logs.
        assertEquals(20, logged.size)
        // The first and last messages fix the order in which the logging cases ran.
        assertEquals("CredentialProviderController.\$r8\$lambda\$6Usb3RlKxkx2BBb45dTT9Y_sTP8", logged.first())
        assertEquals("BillingWrapper.e", logged.last())
        assertTrue(shadowOf(job).isJobFinished)
        // Back is handled by the registered BackDispatcher, which runs once, and the activity does
        // not finish.
        host.onBackPressed()
        assertEquals(1, backs)
        assertFalse(host.isFinishing)

        // Kind 22: a failing action reaches the callback on the main thread.
        CredentialTaskRunnable(Action { "ok" }, 22, resultCallback).run()
        // A failing Action with kind 22 delivers its failure on the main thread, so its message
        // appears only after idling. The successful action adds no message, so the count goes from
        // 20 to 21.
        CredentialTaskRunnable(Action { error("boom") }, 22, resultCallback).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("b_2.invoke kind=21 throwable=IllegalStateException", standIns().last())
        assertEquals(21, standIns().size)

        var typeface: Typeface? = null
        // Kind 25 hands the argument straight to the TypefaceCallback.
        CredentialTaskRunnable(TypefaceCallback { typeface = it }, 25, Typeface.DEFAULT).run()
        assertSame(Typeface.DEFAULT, typeface)

        // An executor that runs each task inline keeps RestoreCredentialSupplier synchronous, so
        // its messages arrive in call order.
        val direct = Executor { it.run() }
        for (kind in 0..3) RestoreCredentialRunnable(callback, r_2(), kind).run()
        for (kind in 0..2) RestoreCredentialSupplier(direct, callback, r_2(), kind).invoke()
        for (kind in 0..1) ControllerSupplier(resultCallback, r_2(), kind).invoke()
        // The 4 + 3 + 2 calls add nine messages after the first 21. Only the part before the first
        // dot is compared.
        assertEquals(
            listOf("CredentialProviderCreateRestoreCredentialController", "CredentialProviderGetRestoreCredentialController",
                "SignalCredentialStateController", "CredentialProviderPlayServicesImpl",
                "CredentialProviderCreateRestoreCredentialController", "CredentialProviderGetRestoreCredentialController",
                "CredentialProviderPlayServicesImpl", "CredentialProviderController", "CredentialProviderController"),
            standIns().drop(21).map { it.substringBefore('.') },
        )
    }

    @Test
    fun domExceptionsKeepTheMessage() {
        val error = FrameworkDomError("NotAllowedError")
        // message is the second constructor argument, and a null argument stays null.
        assertEquals("denied", CreatePublicKeyCredentialDomException(error, "denied").message)
        assertEquals("gone", GetPublicKeyCredentialDomException(error, "gone").message)
        assertEquals(null, GetPublicKeyCredentialDomException(error, null).message)
    }

    @Test
    fun activityCallbacksServeTheHost() {
        val controller = Robolectric.buildActivity(MenuActivity::class.java).setup()
        val activity = controller.get()
        val menus = activity.menus
        // Kind 0 causes a menu rebuild that only shows after idling the main looper. Kind 1
        // finishes the activity.
        ActivityTask(activity, 0).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.menus > menus)
        ActivityTask(activity, 1).run()
        assertTrue(activity.isFinishing)

        val reporter = FirstDrawReporter(activity)
        val observer = activity.window.decorView.viewTreeObserver
        var runs = 0
        // The action runs on a later draw, once the main looper has been idled and the reporter
        // listens.
        reporter.execute { runs++ }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reporter.listening)
        observer.dispatchOnDraw()
        assertEquals(1, runs)
        // After one draw the action has run once, and the reporter keeps listening because fully
        // drawn has not yet been reported.
        assertTrue(reporter.listening)
        activity.reportFullyDrawn()
        reporter.execute { runs++ }
        observer.dispatchOnDraw()
        // After reportFullyDrawn, the next draw runs the second action and stops the listening.
        assertFalse(reporter.listening)
        shadowOf(Looper.getMainLooper()).idle()
        observer.dispatchOnDraw()
        // The last draw adds nothing: each action ran once, and a reporter that stopped listening
        // ignores draws.
        assertEquals(2, runs)

        val idle = FirstDrawReporter(activity)
        idle.attachDrawListener(activity.window.decorView)
        // After 11 seconds of looper time with nothing reported, idle no longer listens once a
        // draw arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        observer.dispatchOnDraw()
        assertFalse(idle.listening)

        // The handlers never read the owner's lifecycle, otherwise this getter would throw and
        // fail the test.
        val owner = object : LifecycleOwner {
            override val lifecycle: Lifecycle get() = error("unused")
        }
        val other = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        LifecycleEventHandler(0, other).onStateChanged(owner, Lifecycle.Event.ON_STOP)
        LifecycleEventHandler(1, other).onStateChanged(owner, Lifecycle.Event.ON_STOP)
        // Neither kind reports fully drawn on ON_STOP.
        assertFalse(other.fullyDrawnReporter.reported)
        LifecycleEventHandler(1, other).onStateChanged(owner, Lifecycle.Event.ON_DESTROY)
        // Kind 1 reports fully drawn on the activity when it receives ON_DESTROY.
        assertTrue(other.fullyDrawnReporter.reported)
        val flag = state.LifecycleFlagHolder()
        LifecycleEventHandler(2, flag).onStateChanged(owner, Lifecycle.Event.ON_START)
        assertTrue(flag.started)
        LifecycleEventHandler(2, flag).onStateChanged(owner, Lifecycle.Event.ON_PAUSE)
        // Kind 2 sets started on ON_START and leaves it set on ON_PAUSE. Only ON_STOP clears it.
        assertTrue(flag.started)
        LifecycleEventHandler(2, flag).onStateChanged(owner, Lifecycle.Event.ON_STOP)
        assertFalse(flag.started)

        var dispatched = 0
        // The call invokes the lambda exactly once.
        ReceiverAction(1) { dispatched++ }()
        assertEquals(1, dispatched)
    }

    @Test
    fun randomSourcesDrawFromTheirGenerator() {
        val source = ThreadLocalRandomSource()
        assertSame(source.random, source.random)
        var other: Random? = null
        Thread { other = source.random }.apply { start(); join() }
        // random is the same object every time on one thread but a different one on another
        // thread, so each thread gets its own generator.
        assertNotSame(source.random, other)
        // Seeding this thread's generator makes each draw from the source match a Random seeded
        // with 42 in the same order. This shows every method draws from random.
        source.random.setSeed(42)
        val expected = Random(42)
        assertEquals(expected.nextInt(), source.nextInt())
        assertEquals(expected.nextLong(), source.nextLong())
        assertEquals(expected.nextDouble(), source.nextDouble(), 0.0)
        assertEquals(expected.nextInt(10), source.nextInt(10))
        assertArrayEquals(ByteArray(8).also(expected::nextBytes), source.nextBytes(ByteArray(8)))

        val concurrent = ConcurrentRandomSource()
        // Results of nextLong(5, 7) stay within 5..6, so the upper bound is exclusive. Equal
        // bounds make an empty range and throw IllegalArgumentException.
        repeat(100) { assertTrue(concurrent.nextLong(5, 7) in 5..6) }
        assertThrows(IllegalArgumentException::class.java) { concurrent.nextLong(3, 3) }
    }

    @Test
    fun storedValuesReadBackFromTheDataStore() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val plugin = SharedPreferencesPlugin(context)
        plugin.storeDouble("ratio", 0.25)
        // 1L shl 40 is 1099511627776, beyond Int range, so storeInt has to keep a long. Both
        // values are read back with typed keys from the same DataStore.
        plugin.storeInt("count", 1L shl 40)
        val preferences = getSharedPreferencesDataStore(context).data.first()
        assertEquals(0.25, preferences[doublePreferencesKey("ratio")]!!, 0.0)
        assertEquals(1L shl 40, preferences[longPreferencesKey("count")])
    }
}
