package zip.obi.play;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;

import nativelib.ShadowEngine;

public class NetMonitorTest extends App {
    @Test
    public void wifiUpSyncsAndWifiLostGoesOffline() {
        NetMonitor monitor = App.startService().netMonitor;
        monitor.onAvailable(ShadowNetwork.newInstance(1));
        monitor.onLost(ShadowNetwork.newInstance(1));
        assertEquals(Arrays.asList("Request|sync|", "Request|offline|"), ShadowEngine.received);
    }
}
