/*
 * Checks that ObiZipService's network callback turns a network becoming available into a "sync"
 * request and a lost network into an "offline" request. It also checks that the callback is
 * registered while the service lives and removed when it is destroyed.
 */
package zip.obi.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;
import java.util.Collections;

import nativelib.ShadowEngine;

public class NetMonitorTest extends App {
    @Test
    public void wifiUpSyncsAndWifiLostGoesOfflineUntilTheServiceEnds() {
        ServiceController<ObiZipService> service = Robolectric.buildService(ObiZipService.class).create();
        NetMonitor monitor = service.get().netMonitor;
        // The network's id plays no part. Each event sends a request with an empty second
        // argument, in the order the events came.
        monitor.onAvailable(ShadowNetwork.newInstance(1));
        monitor.onLost(ShadowNetwork.newInstance(1));
        assertEquals(Arrays.asList("Request|sync|", "Request|offline|"), ShadowEngine.received);
        ConnectivityManager manager = service.get().getSystemService(ConnectivityManager.class);
        assertEquals(Collections.singleton(monitor), shadowOf(manager).getNetworkCallbacks());
        // Destroying the service unregisters its callback, so no later network change reaches the
        // engine.
        service.destroy();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }
}
