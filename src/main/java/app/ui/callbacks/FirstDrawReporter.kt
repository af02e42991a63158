/*
 * Runs a pending runnable on the next draw of the activity's decor view and stops listening for
 * draws once the fully-drawn reporter has reported, or once the ten-second deadline passes with
 * nothing pending. execute stores the runnable and either forces a redraw or, on first use,
 * attaches the draw listener on the next animation frame. onDraw runs the runnable. Removal of the
 * listener is posted to run later through run(), outside the draw pass.
 */
package app.ui.callbacks

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver

class FirstDrawReporter(val activity: HostActivity) : FullyDrawnExecutor, ViewTreeObserver.OnDrawListener, Runnable {
    var pendingRunnable: Runnable? = null
    var listening = false
    /**
     * Uptime in milliseconds, ten seconds after construction; checked only while no runnable is
     * pending.
     */
    val deadline = SystemClock.uptimeMillis() + 10000

    fun attachDrawListener(view: View) {
        if (!listening) {
            listening = true
            view.viewTreeObserver.addOnDrawListener(this)
        }
    }

    override fun execute(runnable: Runnable) {
        pendingRunnable = runnable
        val decorView = activity.window.decorView
        if (listening) {
            // invalidate() may only be called on the main thread; other threads use
            // postInvalidate().
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate()
            } else {
                decorView.postInvalidate()
            }
        } else {
            decorView.postOnAnimation { attachDrawListener(decorView) }
        }
    }

    override fun onDraw() {
        val runnable = pendingRunnable
        if (runnable != null) {
            runnable.run()
            pendingRunnable = null
            val fullyDrawnReporter = activity.fullyDrawnReporter
            // Read under the reporter's lock so the flag is seen consistently with the thread that
            // sets it.
            val reported = synchronized(fullyDrawnReporter.lock) { fullyDrawnReporter.reported }
            if (reported) {
                listening = false
                activity.window.decorView.post(this)
            }
        } else if (SystemClock.uptimeMillis() > deadline) {
            listening = false
            activity.window.decorView.post(this)
        }
    }

    override fun run() {
        activity.window.decorView.viewTreeObserver.removeOnDrawListener(this)
    }
}
