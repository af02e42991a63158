package app.integrity

import android.content.Context
import android.os.SystemClock
import deadline.DeadlineExceededException

/** Runs every probe into one results map under one deadline. */
object IntegrityVerifier {
    /** The time that all probes together may take, in milliseconds. */
    var budgetMillis: Long = 2000L

    fun verify(context: Context): HashMap<String, Any> {
        val results = HashMap<String, Any>()
        val deadline = SystemClock.elapsedRealtime() + budgetMillis
        val probes = listOf(
            EnvironmentProbe(0, results),
            EnvironmentProbe(1, results),
            RootAndHookProbe(deadline, results, 0),
            RootAndHookProbe(deadline, results, 1),
        )
        for (probe in probes) {
            try {
                probe()
            } catch (_: DeadlineExceededException) {
                // A probe past the deadline leaves its keys out.
            }
        }
        return results
    }
}
