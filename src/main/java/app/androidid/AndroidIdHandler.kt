/*
 * Answers the "androidId" channel method with the device's ANDROID_ID secure setting, replying
 * null when the lookup throws or the value is blank; any other method name gets notImplemented.
 */
package app.androidid

import android.content.Context
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AndroidIdHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    var channel: MethodChannel? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "androidId") { result.notImplemented(); return }
        val id =
            try {
                val v = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (v.isNullOrBlank()) null else v
            } catch (_: Throwable) {
                null
            }
        result.success(id)
    }
}
