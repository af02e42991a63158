package app.ui.callbacks

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/** The activity that the callbacks in this package serve. */
open class HostActivity : Activity() {
    val fullyDrawnReporter = FullyDrawnReporter()

    /** Where back presses go once a dispatcher is attached. */
    var backDispatcher: BackDispatcher? = null

    class FullyDrawnReporter {
        val lock = Any()
        var reported = false
    }

    fun invalidateMenu() = invalidateOptionsMenu()

    override fun reportFullyDrawn() {
        synchronized(fullyDrawnReporter.lock) { fullyDrawnReporter.reported = true }
        super.reportFullyDrawn()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        backDispatcher?.onBackPressed() ?: superOnBackPressed(this)
    }

    @Suppress("DEPRECATION")
    private fun activityBackPressed() = super.onBackPressed()

    companion object {
        /** Activity's own back handling, past any override. */
        fun superOnBackPressed(activity: HostActivity) = activity.activityBackPressed()

        fun handleLifecycleEvent(activity: HostActivity, source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY && !activity.isChangingConfigurations) {
                // Nothing is left to report for a finished activity.
                synchronized(activity.fullyDrawnReporter.lock) { activity.fullyDrawnReporter.reported = true }
            }
        }

        /** Sends the host's back presses to [dispatcher]. */
        fun addObserverForBackInvoker(host: HostActivity, dispatcher: BackDispatcher) {
            host.backDispatcher = dispatcher
        }
    }
}

/** The host whose back invoker the dispatcher observes. */
typealias BackInvokerHost = HostActivity

/** Handles the host's back presses. */
fun interface BackDispatcher {
    fun onBackPressed()
}
