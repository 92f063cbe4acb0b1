/*
 * Resumes the current session after a disconnection whenever a cellular or Wi-Fi network becomes
 * available. register must be called with a context before any callback fires, and that context is
 * kept by the callback.
 */
package app.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.norveno.app.models.Session

internal object NetworkMonitor {

    /**
     * Registers a [ConnectivityManager.NetworkCallback] that calls [Session.resumeAfterDisconnection]
     * on the current session whenever a cellular or Wi-Fi network becomes available.
     */
    @JvmSynthetic internal fun register(context: Context) {
        // The safe cast gives null if the service is unavailable, and then no callback is
        // registered.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.registerNetworkCallback(NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(), object : ConnectivityManager.NetworkCallback() {
                    // This can fire once for each matching network that becomes available, on a
                    // thread chosen by ConnectivityManager. It does nothing when there is no
                    // current session.
                    override fun onAvailable(network: Network) {
                        Session.current?.resumeAfterDisconnection(context = context)
                    }
                })
    }
}
