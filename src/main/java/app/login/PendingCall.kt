package app.login

import io.flutter.plugin.common.MethodChannel

/** A Dart call waiting for a login outcome, with the handler that [owner]s it. */
internal class PendingCall(val owner: Any, val result: MethodChannel.Result)
