/*
 * Answers three Flutter method-channel calls: whether the Play services check returns 0, starting
 * a Telegram login, and handing back a login token kept when no call was waiting. A login picks a
 * redirect URI, registers its call as TelegramLoginState.pendingReply under a new generation, arms
 * a start timeout and starts TelegramLoginStartTask in the background. Its outcome is answered
 * later through TelegramLoginState and its handlers, not here.
 */
package app.login

import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Build
import android.util.Log
import com.velmevo.swift_vpn.MainActivity
import app.telegram.login.TelegramLoginStartTask
import app.telegram.login.TelegramLoginUtil
import playservices.PlayServicesChecker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

internal class ThirdPartyLoginHandler(private val activity: MainActivity) :
	MethodChannel.MethodCallHandler {
	internal var channel: MethodChannel? = null

	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		when (call.method) {
			"googleAvailable" -> {
				// Any Throwable from the check is answered as false rather than as an error.
				val available = try {
					PlayServicesChecker.availability.check(
							activity.applicationContext, 230815045) == 0
				} catch (t: Throwable) {
					Log.w("SampleApp/ThirdPartyLogin",
							"googleAvailable check failed: " + t::class.java.simpleName)
					false
				}
				result.success(available)
			}
			"telegramLogin" -> {
				// Missing or non-map arguments give an empty clientId, which is rejected with
				// "failed".
				val args = call.arguments as? Map<*, *>
				val clientId = (args?.get("clientId") as? String)?.trim().orEmpty()
				if (clientId.isEmpty()) {
					result.error("failed", "clientId is required", null)
				} else {
					// Non-string entries are dropped, the rest trimmed, and blanks and "phone"
					// removed; [" openid ", "", "phone", 5] becomes ["openid"].
					val scopes = (args?.get("scopes") as? List<*> ?: emptyList<Any?>())
							.mapNotNull { (it as? String)?.trim() }
							.filter { it.isNotEmpty() && it != "phone" }
					// On Android 12 and later the https link is used only when link handling is
					// allowed and the host is verified or selected; otherwise, or if the lookup
					// throws, the custom scheme is used. Older versions use https directly.
					val redirect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						try {
							val mgr = activity.getSystemService(DomainVerificationManager::class.java)
							val userState = mgr?.getDomainVerificationUserState(activity.packageName)
							if (mgr != null && userState != null && userState.isLinkHandlingAllowed) {
								val domainState = userState.hostToStateMap["login-redirect.example"]
								if (domainState != null && domainState == DomainVerificationUserState.DOMAIN_STATE_VERIFIED) {
									"https://login-redirect.example/tglogin"
								} else if (domainState != null && domainState == DomainVerificationUserState.DOMAIN_STATE_SELECTED) {
									"https://login-redirect.example/tglogin"
								} else {
									"sampleapp://tglogin"
								}
							} else {
								"sampleapp://tglogin"
							}
						} catch (t: Throwable) {
							Log.w("SampleApp/ThirdPartyLogin",
									"app link state check failed: " + t::class.java.simpleName)
							"sampleapp://tglogin"
						}
					} else {
						"https://login-redirect.example/tglogin"
					}
					Log.i("SampleApp/ThirdPartyLogin",
							"telegramLogin redirect=" + if (redirect.startsWith("https")) "app_link" else "scheme")
					// Only an exchange blocks a new login; a login still STARTING is replaced
					// below.
					if (TelegramLoginState.state == LoginState.EXCHANGING) {
						Log.w("SampleApp/TelegramLogin",
								"Telegram login failed: busy a Telegram login is already running")
						try {
							result.error("busy", "a Telegram login is already running", null)
						} catch (t: Throwable) {
							Log.w("SampleApp/TelegramLogin", "reply dropped: " + t::class.java.simpleName)
						}
					} else {
						// The replaced call is answered with "cancelled" so it is not left without
						// an answer.
						TelegramLoginState.pendingReply?.let { stale ->
							TelegramLoginState.pendingReply = null
							try {
								stale.result.error("cancelled", "superseded by a new Telegram login", null)
							} catch (t: Throwable) {
								Log.w("SampleApp/TelegramLogin",
										"reply dropped: " + t::class.java.simpleName)
							}
						}
						TelegramLoginState.cancelTimeouts()
						TelegramLoginState.clearPending()
						// The new generation makes start errors, results and timeouts from earlier
						// logins stale.
						val generation = ++TelegramLoginState.generation
						TelegramLoginState.pendingReply = PendingCall(this, result)
						TelegramLoginState.state = LoginState.STARTING
						TelegramLoginState.startTimeout?.let {
							TelegramLoginState.handler().removeCallbacks(it)
						}
						// Posted 600000 ms (ten minutes) later and tagged with this login's
						// generation.
						val timeout = LoginTimeout(generation, 1)
						TelegramLoginState.startTimeout = timeout
						TelegramLoginState.handler()
								.postDelayed(timeout, 600000L)
						try {
							// Acts only while this generation is current and the state is still
							// STARTING.
							val errorListener = LoginErrorHandler(generation)
							TelegramLoginUtil.runInBackground(
									errorListener::onError,
									TelegramLoginStartTask(
											clientId,
											redirect,
											activity.applicationContext,
											scopes,
											WeakReference(activity),
											errorListener))
						} catch (t: Throwable) {
							// A synchronous launch failure resets the state and fails the
							// registered call with "failed".
							TelegramLoginState.state = LoginState.IDLE
							TelegramLoginState.cancelTimeouts()
							val message = t::class.java.simpleName + ": " + (t.message ?: "")
							TelegramLoginState.pendingReply?.let { pending ->
								TelegramLoginState.pendingReply = null
								Log.w("SampleApp/TelegramLogin", "Telegram login failed: failed $message")
								try {
									pending.result.error("failed", message, null)
								} catch (e: Throwable) {
									Log.w(
											"SampleApp/TelegramLogin",
											"reply dropped: " + e::class.java.simpleName)
								}
							}
						}
					}
				}
			}
			"telegramTakePending" -> {
				// During an exchange with no login call waiting, the call is parked and answered
				// when the exchange ends; otherwise it gets the kept token or null at once.
				if (TelegramLoginState.state == LoginState.EXCHANGING && TelegramLoginState.pendingReply == null) {
					TelegramLoginState.waitingReplies.add(PendingCall(this, result))
				} else {
					val token = TelegramLoginState.takePending()
					try {
						result.success(token)
					} catch (t: Throwable) {
						Log.w("SampleApp/TelegramLogin",
								"reply dropped: " + t::class.java.simpleName)
					}
				}
			}
			else -> result.notImplemented()
		}
	}
}
