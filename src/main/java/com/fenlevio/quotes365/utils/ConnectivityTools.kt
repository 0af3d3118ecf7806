/*
 * Reports whether the device currently has a usable connection. It checks transport capabilities
 * on API 23 and above, and falls back to NetworkInfo on older releases.
 */
package com.fenlevio.quotes365.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object ConnectivityTools {
    // SDK_INT backward-compatible code for detecting network layer connectivity.
    fun isNetworkAvailable(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns true only when the active network has Wi-Fi or cellular transport. Other
        // transports, such as Ethernet, or missing capabilities fall through to the final false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connMgr.activeNetwork?.let {
                connMgr.getNetworkCapabilities(it)?.let {
                    if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        )
                    ) {
                        return true
                    }
                }
            } ?: run { return false }

        } else {
            // A null NetworkInfo counts as disconnected.
            return connMgr.activeNetworkInfo?.isConnected ?: false
        }
        return false
    }
}
