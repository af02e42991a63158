package app.vpn.channel

/** An error that crosses the channel as the list [code, message, details]. */
class BridgeTunnelError(
    val code: String,
    override val message: String?,
    val details: Any?,
) : Throwable(message)

/** The three-element error reply for [exception], as VpnPermissionRequest builds it. */
fun wrapError(exception: Throwable): List<Any?> =
    if (exception is BridgeTunnelError) {
        listOf(exception.code, exception.message, exception.details)
    } else {
        listOf(
            exception.javaClass.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(exception),
        )
    }
