/*
 * Gathers root or hook evidence, chosen by `kind`, as a list of hint strings. It writes a Boolean
 * verdict and, when that list is non-empty, the list itself into the caller's `results` map. Each
 * path runs filesystem, /proc, class-loader or socket probes in a fixed order and calls
 * `DetectionConfig.checkDeadline` between steps. Its loops are capped by line, byte or thread
 * counts. `deadline` is compared with `SystemClock.elapsedRealtime`, so it is an absolute time on
 * that clock in milliseconds. The hook path itself throws `DeadlineExceededException` when too
 * little time remains for its final socket probe.
 */
package app.integrity

import deadline.DeadlineExceededException
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayList

/**
 * [kind] 0 records the root verdict, any other value the hook verdict.
 */
class RootAndHookProbe(
    private val deadline: Long,
    private val results: HashMap<String, Any>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val rootHints = ArrayList<String>()

                // su binaries
                val pathDirs = (System.getenv("PATH") ?: "")
                    .split(':')
                    .filter { it.isNotBlank() }
                // The fixed path list is tried first, and PATH directories only if none of those
                // paths exist, so "su_bin" is added at most once. For example, PATH
                // "/sbin::/system/bin" yields the directories "/sbin" and "/system/bin" after
                // blank entries are dropped.
                if (DetectionConfig.suPaths.any { File(it).exists() }) {
                    rootHints += "su_bin"
                } else if (pathDirs.any { File(it, "su").exists() }) {
                    rootHints += "su_bin"
                }
                DetectionConfig.checkDeadline(deadline)

                // Magisk install dirs.
                if (DetectionConfig.magiskFiles.any { File(it).exists() }) {
                    rootHints += "magisk_files"
                }
                DetectionConfig.checkDeadline(deadline)

                // Magisk / KernelSU / APatch mount markers, scanning at most 4000 lines.
                File("/proc/self/mounts").useLines { lines ->
                    val mounted = lines.take(4000).any {
                        // Takes the first space-separated field of the line, which is the mount
                        // source in /proc/mounts format, and compares it exactly with "KSU" and
                        // "APatch".
                        val mountPoint = it.substringBefore(' ')
                        it.contains("magisk", ignoreCase = true) ||
                            mountPoint == "KSU" || mountPoint == "APatch"
                    }
                    // `any` stops at the first matching line, and lines beyond 4000 are never
                    // read.
                    if (mounted) rootHints += "magisk_mount"
                }

                // test-keys build tags.
                val tags = Build.TAGS ?: ""
                val testKeys = tags.contains("test-keys")
                if (testKeys) rootHints += "test_keys"

                // Root verdict ignores `test-keys` alone; any other hint flips it to true.
                val rooted = rootHints.any { it != "test_keys" }
                results["root"] = rooted
                // The "rootHints" key is absent when nothing was found, so readers must treat a
                // missing key as no hints.
                if (rootHints.isNotEmpty()) results["rootHints"] = rootHints
            }
            else -> {
                val hookHints = ArrayList<String>()

                // Frida / Xposed libraries mapped into the process; reads at most 4 MiB.
                var fridaMapped = false
                var xposedMapped = false
                File("/proc/self/maps").bufferedReader().use { reader ->
                    var bytesRead = 0
                    var lineCount = 0
                    while (true) {
                        val line = reader.readLine() ?: break
                        // The line length plus one for the stripped newline is used as the byte
                        // count. The line that crosses the limit is not examined.
                        bytesRead += line.length + 1
                        if (bytesRead > 4194304) break
                        val lower = line.lowercase()
                        // Both flags latch once set, and the loop ends as soon as both are true.
                        if (!fridaMapped && (lower.contains("frida") || lower.contains("gadget"))) {
                            fridaMapped = true
                        }
                        if (!xposedMapped && DetectionConfig.xposedMapMarkers.any { lower.contains(it) }) {
                            xposedMapped = true
                        }
                        if (fridaMapped && xposedMapped) break
                        // Only fully examined lines are counted, so the deadline is checked after
                        // every 256th of them, such as 256 and 512.
                        lineCount++
                        if (lineCount % 256 == 0) DetectionConfig.checkDeadline(deadline)
                    }
                }
                if (fridaMapped) hookHints += "frida_maps"
                if (xposedMapped) hookHints += "xposed_maps"
                DetectionConfig.checkDeadline(deadline)

                // Known Frida thread names, checking at most 512 threads.
                val taskDirs = File("/proc/self/task").listFiles() ?: emptyArray()
                // A null listing becomes an empty array and gives false. Only the first 512
                // entries, in `listFiles` order, are inspected.
                val fridaThread = taskDirs.take(512).any { task ->
                    val comm = try {
                        // A read failure, such as a thread exiting between listing and reading,
                        // yields an empty name instead of aborting the scan.
                        File(task, "comm").readText().trim()
                    } catch (e: Throwable) {
                        ""
                    }
                    DetectionConfig.fridaThreadNames.contains(comm)
                }
                if (fridaThread) hookHints += "frida_thread"
                DetectionConfig.checkDeadline(deadline)

                // Xposed bridge class reachable from the system class loader.
                try {
                    // Passing `false` loads the class without running its static initializers.
                    // Only `ClassNotFoundException` is caught here, so other linkage errors
                    // propagate.
                    Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader())
                    hookHints += "xposed_class"
                } catch (e: ClassNotFoundException) {
                }

                // Default Frida server port on loopback.
                val remaining = deadline - SystemClock.elapsedRealtime()
                // When 5 ms or less remain, this throws. Otherwise the connect timeout is the
                // remaining time capped at 40 ms: 120 remaining gives 40, and 12 gives 12.
                if (remaining <= 5L) {
                    throw DeadlineExceededException()
                }
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress("127.0.0.1", 27042), minOf(remaining, 40L).toInt())
                    }
                    // Reached only when the connect succeeds. A refusal, a timeout or any other
                    // error leaves the hint out.
                    hookHints += "frida_port"
                } catch (e: Throwable) {
                }

                // Any hint at all makes the hook verdict true.
                results["hook"] = hookHints.isNotEmpty()
                if (hookHints.isNotEmpty()) results["hookHints"] = hookHints
            }
        }
    }
}
