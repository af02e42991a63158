/*
 * Lifecycle observer whose kind picks one of three behaviours. Kind 0 cancels pending input events
 * on the host activity's decor view when it stops. Kind 1 forwards every event to
 * HostActivity.handleLifecycleEvent. Any other kind mirrors start and stop into a flag holder.
 */
package app.ui.callbacks

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import state.LifecycleFlagHolder

class LifecycleEventHandler(val kind: Int, val owner: Any) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                // owner must match the type expected for this kind, or the cast throws
                // ClassCastException.
                val activity = owner as HostActivity
                if (event == Lifecycle.Event.ON_STOP) {
                    activity.window?.peekDecorView()?.cancelPendingInputEvents()
                }
            }

            1 -> HostActivity.handleLifecycleEvent(owner as HostActivity, source, event)

            else -> {
                val holder = owner as LifecycleFlagHolder
                when (event) {
                    Lifecycle.Event.ON_START -> holder.started = true
                    Lifecycle.Event.ON_STOP -> holder.started = false
                    else -> {}
                }
            }
        }
    }
}
