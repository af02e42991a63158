/*
 * A Quick Settings tile that shows whether the tunnel is up and toggles it on tap. isVpnConnected
 * trusts SingboxState first and only falls back to a SharedPreferences flag plus a scan of system
 * networks when SingboxState reports DISCONNECTED with no start time. onClick opens MainActivity
 * when VPN consent is missing or no saved config exists; otherwise it stops or starts
 * SingboxVpnService directly and records the new flag. refreshTileState then repaints the tile
 * from isVpnConnected, both after a click and each time the tile starts listening.
 */
package com.velmevo.swift_vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.velmevo.swift_vpn.singbox.SingboxState
import com.velmevo.swift_vpn.singbox.SingboxVpnService
import java.io.File
import app.vpn.channel.BridgeTunnelStatus

/**
 * Quick Settings Tile for 9F VPN.
 */
class VpnTileService : TileService() {

    private fun isVpnConnected(): Boolean {
        // 1. Check native SingboxState
        if (SingboxState.status == BridgeTunnelStatus.CONNECTED) {
            return true
        }

        // 2. Fallback to system ConnectivityManager to check if VPN transport is active
        if (SingboxState.status == BridgeTunnelStatus.DISCONNECTED && SingboxState.startTimeSeconds == null) {
            val prefs = getSharedPreferences("9f_vpn_tile_state", Context.MODE_PRIVATE)
            val tileState = prefs.getBoolean("tile_is_connected", false)

            // The flag is written only by onClick. It counts only when some network also has VPN
            // transport, so a true flag with no VPN network still yields false, and any VPN
            // network satisfies the scan.
            if (tileState) {
                val cm = getSystemService(ConnectivityManager::class.java)
                if (cm != null) {
                    for (net in cm.allNetworks) {
                        val capabilities = cm.getNetworkCapabilities(net)
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    private fun refreshTileState() {
        // qsTile can be null when the tile isn't bound, so there is nothing to repaint.
        val tile = qsTile ?: return
        val connected = isVpnConnected()
        tile.label = "9F VPN"
        if (connected) {
            tile.state = Tile.STATE_ACTIVE
            // Tile.subtitle exists only from API 29, so older devices show just the label and
            // state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = "Connected"
            }
        } else {
            tile.state = Tile.STATE_INACTIVE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = "Disconnected"
            }
        }
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        Log.d("9F_VPN/VpnTileService", "Quick Settings Tile clicked")

        // If VPN permission hasn't been granted yet, we must open the app to show the system consent dialog
        if (VpnService.prepare(this) != null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // From API 34 the PendingIntent overload is used, and the Intent overload only below
            // that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pendingIntent = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE,
                )
                startActivityAndCollapse(pendingIntent)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
            return
        }

        val currentlyConnected = isVpnConnected()
        if (currentlyConnected) {
            try {
                SingboxVpnService.stop(applicationContext)
                // Also update our robust shared preferences tile state
                val prefs = getSharedPreferences("9f_vpn_tile_state", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("tile_is_connected", false).apply()
                Log.d("9F_VPN/VpnTileService", "Tile stopped VPN tunnel")
            } catch (e: Exception) {
                Log.e("9F_VPN/VpnTileService", "Tile stop error", e)
            }
        } else {
            // Attempt direct start using existing config.json to avoid opening the application UI
            try {
                // This is the same path MainActivity.startTunnel writes, so the tile restarts with
                // the last config Dart sent, passing an empty name.
                val configFile = File(File(filesDir, "singbox"), "config.json")
                if (configFile.exists()) {
                    SingboxVpnService.start(
                        applicationContext,
                        configFile.path,
                        "9F VPN",
                        ""
                    )
                    // Also update our robust shared preferences tile state
                    val prefs = getSharedPreferences("9f_vpn_tile_state", Context.MODE_PRIVATE)
                    prefs.edit().putBoolean("tile_is_connected", true).apply()
                    Log.d("9F_VPN/VpnTileService", "Tile started VPN tunnel")
                } else {
                    // Throwing sends a missing config into the same catch that opens the app.
                    throw IllegalStateException("no previous configuration")
                }
            } catch (e: Exception) {
                Log.w("9F_VPN/VpnTileService", "Tile direct start failed, opening app", e)
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val pendingIntent = PendingIntent.getActivity(
                        this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                    startActivityAndCollapse(pendingIntent)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(intent)
                }
                // Returning skips refreshTileState, so the tile keeps its previous look while the
                // app opens.
                return
            }
        }
        // This reflects whatever isVpnConnected reports right now, which may not yet include a
        // tunnel that was just started or stopped.
        refreshTileState()
    }

    override fun onStartListening() {
        super.onStartListening()
        refreshTileState()
    }
}
