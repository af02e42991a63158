/*
 * Runs one of two environment checks, chosen by `kind`, and stores a Boolean verdict in the
 * caller's `results` map under "debugger" or "emulator". The class is a no-argument function
 * object that keeps a reference to the map and mutates it, so the caller reads the verdict from
 * that same map after `invoke` returns. The debugger path combines Android's `Debug` flags with
 * the kernel's TracerPid field. The emulator path matches lowercased `Build` fields against fixed
 * markers, then checks for the paths in `DetectionConfig.emulatorFiles`.
 */
package app.integrity

import android.os.Build
import android.os.Debug
import java.io.File

/**
 * [kind] 0 records the debugger verdict, any other value the emulator verdict.
 */
class EnvironmentProbe(
    private val kind: Int,
    private val results: HashMap<String, Any>,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Debugger / TracerPid; only the first TracerPid line is read.
                val debugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger() || run {
                    var found = false
                    File("/proc/self/status").useLines { lines ->
                        for (line in lines) {
                            if (line.startsWith("TracerPid:")) {
                                // TracerPid holds the pid of a tracing process. A malformed value
                                // falls back to 0, so "TracerPid:\t1234" gives true while
                                // "TracerPid:\t0" or garbage gives false.
                                val pid = line.substringAfter(':').trim().toIntOrNull() ?: 0
                                found = pid > 0
                                break
                            }
                        }
                    }
                    // With no TracerPid line at all, `found` stays false.
                    found
                }

                results["debugger"] = debugger
            }
            else -> {
                val emulator = run {
                    // Lowercase every build-metadata field once.
                    val fp = (Build.FINGERPRINT ?: "").lowercase()
                    val model = (Build.MODEL ?: "").lowercase()
                    val mfr = (Build.MANUFACTURER ?: "").lowercase()
                    val brand = (Build.BRAND ?: "").lowercase()
                    val device = (Build.DEVICE ?: "").lowercase()
                    val product = (Build.PRODUCT ?: "").lowercase()
                    val hardware = (Build.HARDWARE ?: "").lowercase()
                    val board = (Build.BOARD ?: "").lowercase()

                    // Any single match makes the verdict true, and evaluation stops at the first
                    // match. For example, hardware "ranchu" returns true without touching the
                    // filesystem, so the file checks run only when no metadata marker matched. The
                    // brand rule needs both brand and device to start with "generic".
                    fp.startsWith("generic") ||
                        fp.startsWith("unknown") ||
                        fp.contains("emulator") ||
                        fp.contains("vbox") ||
                        model.contains("google_sdk") ||
                        model.contains("emulator") ||
                        model.contains("android sdk built for") ||
                        mfr.contains("genymotion") ||
                        hardware == "goldfish" ||
                        hardware == "ranchu" ||
                        hardware.contains("vbox86") ||
                        hardware.contains("nox") ||
                        hardware.contains("ttvm") ||
                        product.startsWith("sdk_gphone") ||
                        product == "sdk" ||
                        product.startsWith("sdk_x86") ||
                        product.contains("vbox86p") ||
                        product.contains("emulator") ||
                        product.contains("simulator") ||
                        board.contains("goldfish") ||
                        (brand.startsWith("generic") && device.startsWith("generic")) ||
                        DetectionConfig.emulatorFiles.any { File(it).exists() }
                }

                results["emulator"] = emulator
            }
        }
    }
}
