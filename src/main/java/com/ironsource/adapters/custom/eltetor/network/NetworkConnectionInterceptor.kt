/*
 * Fails outgoing requests with NoConnectivityException when the device looks offline, and
 * otherwise forwards them. If ACCESS_NETWORK_STATE is granted, ConnectivityManager must first
 * report an active network: Wi-Fi, cellular or Ethernet from API 23, or Wi-Fi or mobile below it.
 * Only then is a TCP probe tried. Without the permission, the probe alone decides. Because
 * NoConnectivityException is an IOException, OkHttp delivers it to the call's failure path like
 * any other network error.
 */
package com.ironsource.adapters.custom.eltetor.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import okhttp3.Interceptor
import okhttp3.Response

class NetworkConnectionInterceptor(val context: Context) : Interceptor {

    @Throws(NoConnectivityException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The probe runs synchronously on the calling thread, so every request waits for it first.
        if (!isConnected(context)) throw NoConnectivityException()
        // The rebuilt request is identical to the original; nothing is added here.
        val builder = chain.request().newBuilder()
        return chain.proceed(builder.build())
    }

    private fun isConnected(context: Context): Boolean {
        if(hasAccessNetworkStatePermission(context)) {
            if (isConnectionOn(context)) {
                return ping()
            }
        }
        else {
            // Without the permission ConnectivityManager cannot be queried, so reachability rests
            // on the probe alone.
            return ping()
        }
        // Reached only when the permission is granted but no accepted network is active.
        return false
    }

    private fun hasAccessNetworkStatePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }


    @Suppress("DEPRECATION")
    private fun isConnectionOn(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            postApi23IsConnectionOn(connectivityManager)
        } else {
            preApi23IsConnectionOn(connectivityManager)
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun postApi23IsConnectionOn(connectivityManager: ConnectivityManager): Boolean {
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        // A null capability set, meaning there is no active network, counts as offline, and so
        // does any transport other than these three.
        return (networkCapabilities != null &&
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
    }

    @Suppress("DEPRECATION")
    private fun preApi23IsConnectionOn(connectivityManager: ConnectivityManager): Boolean {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when no network is active, which counts as offline.
        return activeNetworkInfo != null &&
                (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI ||
                        activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE)
    }

    /**
     * Opens a TCP connection to the probe address (eltetor.probeHost and eltetor.probePort,
     * default 8.8.8.8 port 53) with a 1500 ms timeout. Any IOException, including a
     * timeout, counts as offline.
     */
    private fun ping(): Boolean {
        val socket = Socket()
        return try {
            val socketAddress = InetSocketAddress(
                System.getProperty("eltetor.probeHost", "8.8.8.8"), Integer.getInteger("eltetor.probePort", 53))
            socket.connect(socketAddress, 1500)
            true
        } catch (e: IOException) {
            false
        } finally {
            socket.close()
        }
    }
}
