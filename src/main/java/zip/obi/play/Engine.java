/*
 * Static Java facade over the native engine. StartService, AppRequest and InPackageReceived are
 * native themselves; every other public method wraps one of five private native entry points,
 * passing a fixed command number and turning int answers into booleans by comparing with zero. No
 * library is loaded here, so the native library must already be loaded in the process before any
 * call, or the JVM throws UnsatisfiedLinkError. The command numbers are the only link from each
 * wrapper to its native action and must stay in step with the native side.
 */
package zip.obi.play;

public final class Engine {
    public static final int BLEMODE_OFF = 0;
    public static final int BLEMODE_CONSUMER = 1;
    public static final int BLEMODE_MERCHANT_CLOSED = 2;
    public static final int BLEMODE_MERCHANT_OPEN = 3;

    public static final int CONNECT_TIMEOUT = 15000;

    public static native boolean StartService(boolean inService, boolean inService3, String rootFolder, String contentFolder, String backupFolder, int recalibrate);
    public static native String AppRequest(String request, String option, String option2);

    /**
     * Command 30; the mode goes into the first int slot of fn05, while the second int and both
     * booleans are passed as 0 and false.
     */
    public static void SetBleMode(int mode, String arg) {
        fn05(30, arg, false, false, mode, 0);
    }

    public static int GetBleMode() {
        return fn01(31);
    }

    public static boolean SetBleStatus(String status) {
        return fn02(12, status);
    }

    /**
     * Command 28; the min and max go straight into fn05's two int slots.
     */
    public static void AddNearbyDevice(String peerid, boolean isMerchant, int newProtocolMin, int newProtocolMax) {
        fn05(28, peerid, isMerchant, false, newProtocolMin, newProtocolMax);
    }

    public static boolean SetConnected(String peerid, boolean isMerchant, boolean isConnected) {
        return fn05(29, peerid, isMerchant, isConnected, 0, 0);
    }

    public static String NeedConnectNearbyDevice() {
        return fn03(18);
    }

    public static void RemoveNearbyDevice(String peerid) {
        fn02(14, peerid);
    }

    public static boolean HasNearbyDevice() {
        return fn01(1) != 0;
    }

    /**
     * One method covers two commands: true selects 19, false 20; CheckNewDataNow and GetPeerIds
     * choose between 2/3 and 21/22 the same way.
     */
    public static String RemoveAllPeers(boolean all) {
        return fn03(all ?19 :20);
    }

    public static void CheckNewDataNow(boolean forActive) {
        fn01(forActive ?2 :3);
    }

    public static boolean HasActivePeer() {
        return fn01(4) != 0;
    }
    public static void CancelActivePeer() {
        fn01(5);
    }

    public static boolean IsValidPeer(String peerId) {
        return fn02(15, peerId);
    }

    public static int GetServerId() {
        return fn01(32);
    }

    public static boolean IsPeerListChanged() {
        return fn01(6) != 0;
    }

    public static boolean HasPeerListNotify() {
        return fn01(7) != 0;
    }

    public static void ClearPeerListNotify() {
        fn01(8);
    }

    public static boolean HasInformUser() {
        return fn01(9) != 0;
    }

    public static String GetPeerIds(boolean includeIp) {
        return fn03(includeIp ?21 :22);
    }

    public static void SetPopupData(String value) {
        fn02(16, value);
    }

    /**
     * ClientNextPacket, ClientGetPacketData and ClientConfirmSent use commands 23, 25 and 10; the
     * Server methods mirror them with 24, 26 and 11.
     */
    public static String ClientNextPacket() {
        return fn03(23);
    }

    public static byte[] ClientGetPacketData() {
        return fn04(25);
    }

    public static void ClientConfirmSent() {
        fn01(10);
    }

    public static String ServerNextPacket() {
        return fn03(24);
    }

    public static byte[] ServerGetPacketData() { return fn04(26); }

    public static void ServerConfirmSent() {
        fn01(11);
    }

    public static void OutPackageCancelSent(String peerId) {
        fn02(17, peerId);
    }

    public static native void InPackageReceived(String prefix, byte[] packageData);

    // generic native entry points, selected by command number
    private static native int fn01(int a);
    private static native String fn03(int a);
    private static native byte[] fn04(int a);
    private static native boolean fn02(int a, String arg);
    private static native boolean fn05(int a, String arg, boolean isMerchant, boolean isActive, int protocolMin, int protocolMax);
}
