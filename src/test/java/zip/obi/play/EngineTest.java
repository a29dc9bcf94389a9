/*
 * Calls Engine's static methods directly, without starting the app, and checks ShadowEngine's
 * answers for nearby peers, BLE mode, the popup's active peer, the server id and empty packet
 * queues.
 */
package zip.obi.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nativelib.ShadowEngine;

public class EngineTest extends App {
    @Test
    public void nearbyPeers() {
        Engine.AddNearbyDevice("a", false, 1, 2);
        Engine.AddNearbyDevice("b", true, 1, 2);
        assertTrue(Engine.HasNearbyDevice());
        // Device "a" is offered for connecting first. Once SetConnected marks it, "b" is next.
        // SetConnected on the unknown "x" gives false.
        assertEquals("a", Engine.NeedConnectNearbyDevice());
        assertTrue(Engine.SetConnected("a", false, true));
        assertFalse(Engine.SetConnected("x", false, true));
        assertEquals("b", Engine.NeedConnectNearbyDevice());
        assertTrue(Engine.IsValidPeer("b"));
        // With true, each id gets "@localhost" appended; with false the bare ids are joined by
        // commas.
        assertEquals("a@localhost,b@localhost", Engine.GetPeerIds(true));
        assertEquals("a,b", Engine.GetPeerIds(false));
        // RemoveAllPeers(false) removes and returns "b", then RemoveAllPeers(true) returns "a",
        // after which no nearby device remains.
        assertEquals("b", Engine.RemoveAllPeers(false));
        assertEquals("a", Engine.RemoveAllPeers(true));
        assertFalse(Engine.HasNearbyDevice());
        Engine.AddNearbyDevice("c", false, 1, 2);
        Engine.RemoveNearbyDevice("c");
        assertFalse(Engine.IsValidPeer("c"));
    }

    @Test
    public void bleModePopupDataServerAndPackets() {
        Engine.SetBleMode(Engine.BLEMODE_MERCHANT_OPEN, "");
        assertEquals(Engine.BLEMODE_MERCHANT_OPEN, Engine.GetBleMode());
        assertTrue(Engine.SetBleStatus("on"));
        Engine.SetPopupData("peer");
        assertTrue(Engine.HasActivePeer());
        Engine.CancelActivePeer();
        assertFalse(Engine.HasActivePeer());
        assertEquals(ShadowEngine.SERVER_ID, Engine.GetServerId());
        // With nothing queued, both packet queues give an empty string and an empty byte array,
        // never null.
        assertEquals("", Engine.ClientNextPacket());
        assertEquals("", Engine.ServerNextPacket());
        assertEquals(0, Engine.ClientGetPacketData().length);
        assertEquals(0, Engine.ServerGetPacketData().length);
    }
}
