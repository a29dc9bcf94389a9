/*
 * Stand-in for the native engine, the library native-lib that MainActivity and ObiZipService load
 * and that this source does not hold: Robolectric shadows of Engine's native methods (here) and of
 * MainActivity's (ShadowMainActivity), registered in src/test/resources/robolectric.properties.
 * It keeps its state in memory, as the engine does in the service's process.
 */
package nativelib;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import zip.obi.play.Engine;

@Implements(Engine.class)
public class ShadowEngine {
    public static final String VERSION = "1.0";
    public static final int SERVER_ID = 1;

    /** Post, HideMerchant, StartApp and Request as received: "command|option|option2". */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /** How far the engine has loaded its content; it answers ready at 100. */
    public static int progress = 100;

    /** What it says it is doing; null for its loading state. */
    public static String info = null;

    private static boolean started = false;
    private static String contentFolder = "";
    private static final Map<String, String> cookies = new HashMap<>();
    private static final Map<String, String> saved = new HashMap<>();
    private static LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private static final AtomicInteger eventReads = new AtomicInteger();
    private static long firstReader = 0;    // readers made before the last reset belong to an ended run
    private static final Map<String, Boolean> peers = new LinkedHashMap<>();   // id -> connected
    private static int bleMode = Engine.BLEMODE_OFF;
    private static String popupData = "";

    /** The engine as before StartService; a waiting BnkGetOob gets "". Tests call it after each test. */
    public static synchronized void reset() {
        progress = 100;
        info = null;
        started = false;
        contentFolder = "";
        received.clear();
        cookies.clear();
        saved.clear();
        peers.clear();
        bleMode = Engine.BLEMODE_OFF;
        popupData = "";
        firstReader = new Thread().getId();
        events.offer("");
        events = new LinkedBlockingQueue<>();
    }

    /** Queues an event as the engine would, and waits until its reader has taken it and come back. */
    public static void queueEvent(String event) throws InterruptedException {
        int reads = eventReads.get();
        events.put(event);
        for (int i = 0; i < 300 && eventReads.get() == reads; i++)
            Thread.sleep(10);
    }

    /** BnkGetOob: waits for the next event; "" once closed, for every reader. */
    static String nextEvent() {
        LinkedBlockingQueue<String> queue = events;
        if (Thread.currentThread().getId() < firstReader)
            return "";
        eventReads.incrementAndGet();
        try {
            String event = queue.take();
            if (event.isEmpty())
                queue.offer(event);
            return event;
        } catch (InterruptedException e) {
            return "";
        }
    }

    static void close() {
        events.offer("");
    }

    /** BnkRequest: crosses to the service, which answers only once it has started the engine. */
    static synchronized String serviceRequest(String command, String option, String option2) {
        return started ? AppRequest(command, option, option2) : "@TIMEOUT";
    }

    @Implementation
    protected static synchronized boolean StartService(boolean inService, boolean inService3, String rootFolder, String contentFolder, String backupFolder, int recalibrate) {
        started = true;
        ShadowEngine.contentFolder = contentFolder;
        return true;
    }

    @Implementation
    protected static synchronized String AppRequest(String request, String option, String option2) {
        switch (request) {
            case "Version":
                return VERSION + (progress < 100 ? ",0," : ",1,") + progress + "," + (info != null ? info : "Engine stand-in " + (progress < 100 ? "loading" : "ready"));
            case "StartPage":
                return "file://" + contentFolder + "start.html";
            case "PopupPage":
                return "file://" + contentFolder + "popup.html";
            case "SetCookie":
                cookies.put(option, option2);
                return "";
            case "GetCookie":
                return cookies.getOrDefault(option, "");
            case "Save":
                saved.put(option, option2);
                return "";
            case "Load":
                return saved.getOrDefault(option, "");
            case "GetNextRecord":
                return nextRecord(saved.get(option + ".dat"), Integer.parseInt(option2));
            case "NeedFile":
                return new File(contentFolder, option).exists() ? "file://" + contentFolder + option : "";
            case "Post":
            case "HideMerchant":
            case "StartApp":
            case "Request":
                received.add(request + "|" + option + "|" + option2);
                return "";
            default:
                return "";
        }
    }

    /** The record with the smallest id above id in a table saved as a JSON object, or "". */
    private static String nextRecord(String table, int id) {
        if (table == null)
            return "";
        try {
            JSONObject records = new JSONObject(table);
            String next = null;
            for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
                String key = keys.next();
                int nr = Integer.parseInt(key);
                if (nr > id && (next == null || nr < Integer.parseInt(next)))
                    next = key;
            }
            return next == null ? "" : records.get(next).toString();
        } catch (JSONException | NumberFormatException e) {
            return "";
        }
    }

    @Implementation
    protected static void InPackageReceived(String prefix, byte[] packageData) {
    }

    @Implementation
    protected static synchronized int fn01(int a) {
        switch (a) {
            case 1: return peers.isEmpty() ? 0 : 1;
            case 4: return popupData.isEmpty() ? 0 : 1;
            case 5: popupData = ""; return 0;
            case 31: return bleMode;
            case 32: return SERVER_ID;
            default: return 0;
        }
    }

    @Implementation
    protected static synchronized boolean fn02(int a, String arg) {
        switch (a) {
            case 12: return true;
            case 14: return peers.remove(arg) != null;
            case 15: return peers.containsKey(arg);
            case 16: popupData = arg; return true;
            default: return false;
        }
    }

    @Implementation
    protected static synchronized String fn03(int a) {
        List<String> ids = new ArrayList<>();
        switch (a) {
            case 18:
                for (Map.Entry<String, Boolean> peer : peers.entrySet())
                    if (!peer.getValue())
                        return peer.getKey();
                return "";
            case 19:
            case 20:
                // 19 removes every peer, 20 only those not connected.
                for (Iterator<Map.Entry<String, Boolean>> it = peers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Boolean> peer = it.next();
                    if (a == 19 || !peer.getValue()) {
                        ids.add(peer.getKey());
                        it.remove();
                    }
                }
                return String.join(",", ids);
            case 21:
            case 22:
                // Every peer of the stand-in is on this machine.
                for (String id : peers.keySet())
                    ids.add(a == 21 ? id + "@localhost" : id);
                return String.join(",", ids);
            default:
                return "";
        }
    }

    @Implementation
    protected static byte[] fn04(int a) {
        return new byte[0];
    }

    @Implementation
    protected static synchronized boolean fn05(int a, String arg, boolean isMerchant, boolean isActive, int protocolMin, int protocolMax) {
        switch (a) {
            case 28: peers.put(arg, false); return true;
            case 29: return peers.containsKey(arg) && peers.put(arg, isActive) != null;
            case 30: bleMode = protocolMin; return true;
            default: return false;
        }
    }
}
