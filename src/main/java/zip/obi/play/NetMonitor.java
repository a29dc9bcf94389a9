/*
 * Watches Wi-Fi networks and forwards their changes to the native engine as requests. The
 * constructor registers the callback with ConnectivityManager at once, so creating the object
 * starts monitoring. Each network that becomes available sends a sync request, and each lost one
 * an offline request.
 */
package zip.obi.play;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class NetMonitor extends ConnectivityManager.NetworkCallback {
    final ObiZipService service;

    public NetMonitor(ObiZipService service) {
        this.service = service;
        NetworkRequest req =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerNetworkCallback(req, this);
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Engine.AppRequest("Request", "sync", "");
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Engine.AppRequest("Request", "offline", "");
    }
}
