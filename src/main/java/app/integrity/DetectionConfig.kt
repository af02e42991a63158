/*
 * Holds the fixed lists of file paths, memory-map substrings and thread names that the integrity
 * probes match against, plus the deadline check they share. The deadline must be an absolute value
 * on the elapsedRealtime clock, as IntegrityVerifier computes it from its budget.
 */
package app.integrity

import android.os.SystemClock
import deadline.DeadlineExceededException

/** The markers that the probes look for. */
object DetectionConfig {
    val suPaths = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/su/bin/su",
    )

    val magiskFiles = listOf("/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap", "/sbin/.magisk", "/cache/.disable_magisk")

    val xposedMapMarkers = listOf("xposed", "lsposed", "edxposed", "libriru", "libzygisk")

    val fridaThreadNames = setOf("gum-js-loop", "gmain", "gdbus", "pool-frida", "frida-agent-main")

    val emulatorFiles = listOf(
        "/dev/socket/qemud",
        "/dev/qemu_pipe",
        "/system/lib/libc_malloc_debug_qemu.so",
        "/sys/qemu_trace",
        "/system/bin/qemu-props",
    )

    /** Throws once the uptime clock has passed [deadline]. */
    fun checkDeadline(deadline: Long) {
        // The comparison is strict, so a check made exactly at the deadline still lets the probe
        // continue.
        if (SystemClock.elapsedRealtime() > deadline) throw DeadlineExceededException()
    }
}
