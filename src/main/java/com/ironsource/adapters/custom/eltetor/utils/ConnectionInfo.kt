/*
 * Reports the device's carrier name and a text label for its current connection, read from the
 * telephony and connectivity system services. getConnectionType chooses its API by SDK level: from
 * Android M it inspects the active network's capabilities, and below that it uses NetworkInfo.
 * Both paths fall back to the UNKNOWN label when there is no usable network. Cellular connections
 * are refined by getMobileNetworkType, which turns the radio technology into a ConnectionType
 * label. No state is kept between calls, so the functions can be called in any order.
 */
package com.ironsource.adapters.custom.eltetor.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

/**
 * Get carrier name.
 *
 * @return Carrier name.
 */

@SuppressLint("MissingPermission")
fun getCarrierName(context: Context): String {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // The operator name is returned as TelephonyManager gives it, with no fallback or trimming.
    return tm.networkOperatorName
}

/**
 * Get connection type.
 *
 * @return Connection type.
 */
@Suppress("CyclomaticComplexMethod")
fun getConnectionType(context: Context): String {
    // Starts as the UNKNOWN label so that every early return below yields it.
    var connectionType = ConnectionType.UNKNOWN.value
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The Network and NetworkCapabilities calls are used from Android M on; older versions take
    // the else branch instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return connectionType
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return connectionType

        // A network is classified only when it both offers internet and has been validated. For
        // example, a Wi-Fi network whose internet access was not validated stays unknown.
        if (!networkCapabilities.run {
                hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        ) {
            return connectionType
        }

        // Order decides the label when several transports are set: ethernet beats Wi-Fi, Wi-Fi
        // beats VPN, and VPN beats cellular. So a network flagged as both VPN and cellular reports
        // VPN, not a radio type.
        connectionType = when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                ConnectionType.WIRED.value

            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                ConnectionType.WIFI.value

            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                ConnectionType.VPN.value

            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                getMobileNetworkType(context)

            else -> ConnectionType.UNKNOWN.value
        }
    } else {
        // This path runs before Android M: a missing or disconnected active network leaves the
        // result unknown.
        val networkInfo: NetworkInfo = connectivityManager.activeNetworkInfo ?: return connectionType
        if (!networkInfo.isConnected) {
            return connectionType
        }
        // There is no VPN case here, so on these versions VPN and any other unlisted type come out
        // unknown.
        connectionType = when (networkInfo.type) {
            ConnectivityManager.TYPE_MOBILE -> getMobileNetworkType(context)
            ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI.value
            ConnectivityManager.TYPE_ETHERNET -> ConnectionType.WIRED.value
            else -> ConnectionType.UNKNOWN.value
        }
    }
    return connectionType
}

/**
 * Converts the telephony radio type into a ConnectionType label. It is reached only once a
 * connection has been found to be cellular.
 */
@SuppressLint("MissingPermission")
@Suppress("CyclomaticComplexMethod")
private fun getMobileNetworkType(context: Context): String {
    val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Reading networkType needs READ_PHONE_STATE; without it the result is unknown.
    return if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED
    ) {
        ConnectionType.UNKNOWN.value
    } else when (telephonyManager.networkType) {
        TelephonyManager.NETWORK_TYPE_1xRTT -> ConnectionType.CDMA2000_1x.value
        TelephonyManager.NETWORK_TYPE_CDMA -> ConnectionType.CDMA.value
        TelephonyManager.NETWORK_TYPE_EDGE -> ConnectionType.EDGE.value
        TelephonyManager.NETWORK_TYPE_EVDO_0 -> ConnectionType.EVDO_0.value
        TelephonyManager.NETWORK_TYPE_EVDO_A -> ConnectionType.EVDO_A.value
        TelephonyManager.NETWORK_TYPE_EVDO_B -> ConnectionType.EVDO_B.value
        TelephonyManager.NETWORK_TYPE_HSDPA -> ConnectionType.HSDPA.value
        TelephonyManager.NETWORK_TYPE_HSPA -> ConnectionType.HSPA.value
        TelephonyManager.NETWORK_TYPE_HSPAP -> ConnectionType.HSPA_PLUS.value
        TelephonyManager.NETWORK_TYPE_HSUPA -> ConnectionType.HSUPA.value
        TelephonyManager.NETWORK_TYPE_IDEN -> ConnectionType.IDEN.value
        TelephonyManager.NETWORK_TYPE_LTE -> ConnectionType.LTE.value
        TelephonyManager.NETWORK_TYPE_UMTS -> ConnectionType.UMTS.value
        TelephonyManager.NETWORK_TYPE_EHRPD -> ConnectionType.EHRPD.value
        TelephonyManager.NETWORK_TYPE_GPRS -> ConnectionType.GPRS.value
        TelephonyManager.NETWORK_TYPE_GSM -> ConnectionType.GSM.value
        TelephonyManager.NETWORK_TYPE_IWLAN -> ConnectionType.IWLAN.value
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> ConnectionType.TD_SCDMA.value
        TelephonyManager.NETWORK_TYPE_NR -> ConnectionType.NR.value
        else -> ConnectionType.MOBILE.value
    }
}
