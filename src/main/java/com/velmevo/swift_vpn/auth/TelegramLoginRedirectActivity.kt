/*
 * Activity that receives a VIEW intent, passes a recognized login redirect URI to
 * TelegramLoginState and brings MainActivity forward. It finishes immediately from both onCreate
 * and onNewIntent, so it never stays on screen.
 */
package com.velmevo.swift_vpn.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.login.TelegramLoginState
import com.velmevo.swift_vpn.MainActivity

class TelegramLoginRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance skips its intent, so a redirect is handled only on first creation
        // or through onNewIntent.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        finish()
    }

    fun handleIntent(intent: Intent?) {
        try {
            val data = intent?.data
            if (intent?.action == Intent.ACTION_VIEW && data != null && TelegramLoginState.isLoginRedirect(data)) {
                TelegramLoginState.handleCallback(applicationContext, data)
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the task
                // instead of stacking a new one.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                return
            }
            // Reached for a wrong action, a null URI, or a URI that is not a login redirect.
            Log.w(
                "9F_VPN/TelegramLogin",
                "ignored unexpected intent: action=${intent?.action} scheme=${data?.scheme} host=${data?.host}",
            )
        } catch (e: Throwable) {
            // Any failure, including one from the callback handling, is only logged, so finish()
            // still runs.
            val name = e.javaClass.simpleName
            val msg = e.message.orEmpty()
            Log.w("9F_VPN/TelegramLogin", "handle Telegram callback failed: $name: $msg")
        }
    }
}
