// Stand-in for Google Play services' availability check: it reads the installed version of the
// Play services package.
package playservices

import android.content.Context
import android.content.pm.PackageManager

object PlayServicesChecker {
    val availability = Availability()

    class Availability {
        /** 0 when Play services is installed at [minVersion] or newer, 1 when missing, 2 when older. */
        fun check(context: Context, minVersion: Int): Int {
            val info = try {
                context.packageManager.getPackageInfo("com.google.android.gms", 0)
            } catch (_: PackageManager.NameNotFoundException) {
                return 1
            }
            return if (info.longVersionCode >= minVersion) 0 else 2
        }
    }
}
