/*
 * Tests of the JavaScript bridge that the main page's web view carries. Each test starts the whole
 * app through App.start, fetches the bridge object and calls its methods directly, as the page's
 * script would. Cookies and data are checked by reading them back through the same bridge. Actions
 * are checked against the calls ShadowEngine records, and logging against Robolectric's ShadowLog.
 */
package zip.obi.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nativelib.ShadowEngine;

public class BonuskuIntTest extends App {
    /** The bridge that the main page's JavaScript calls. */
    private static BonuskuInt bridge(MainActivity main) {
        // The page sees the bridge under the name "BonuskuInt"; the first test shows a BonuskuInt
        // is also registered as "OBIzipInt".
        return (BonuskuInt) shadowOf(main.popup.mainView).getJavascriptInterface("BonuskuInt");
    }

    @Test
    public void cookiesGoThroughTheEngineButAppNamesAreLocal() {
        MainActivity main = App.start().get();
        BonuskuInt js = bridge(main);
        assertTrue(shadowOf(main.popup.mainView).getJavascriptInterface("OBIzipInt") instanceof BonuskuInt);
        js.SetCookie("user", "ann");
        assertEquals("ann", js.GetCookie("user"));
        // Writes to appos and appver are accepted but ignored: GetCookie answers these names with
        // the app's own values, "Android" and "0.8.02".
        js.SetCookie("appos", "iOS");
        js.SetCookie("appver", "9");
        assertEquals("Android", js.GetCookie("appos"));
        assertEquals("0.8.02", js.GetCookie("appver"));
        // With no Zebra scanner object, appbarcode reads as an empty string rather than failing.
        MainActivity.zebraBarcode = null;
        assertEquals("", js.GetCookie("appbarcode"));
    }

    @Test
    public void dataGoesThroughTheEngine() throws Exception {
        MainActivity main = App.start().get();
        BonuskuInt js = bridge(main);
        js.Save("orders.dat", "{\"3\":{\"sum\":1},\"7\":{\"sum\":2}}");
        assertEquals("{\"3\":{\"sum\":1},\"7\":{\"sum\":2}}", js.Load("orders.dat"));
        // GetNextRecord takes the name without ".dat" and a key. It gives the record after that
        // key, here key 7's value after key 3.
        assertEquals("{\"sum\":2}", js.GetNextRecord("orders", 3));
        assertEquals("", js.NeedFile("logo.png", ""));
        File content = new File(main.getFilesDir(), "obizip/root/run");
        content.mkdirs();
        Files.writeString(new File(content, "logo.png").toPath(), "png");
        assertEquals("file://" + content + "/logo.png", js.NeedFile("logo.png", ""));
    }

    @Test
    public void actionsReachTheEngineAndLocalRequestsStayLocal() {
        BonuskuInt js = bridge(App.start().get());
        js.Post("/pay");
        js.HideMerchant("shop", "1");
        js.StartApp("com.example.app");
        assertTrue(js.Request("sync", "now"));
        assertTrue(js.Request("loadcomplete", ""));
        // ShadowEngine records each call as "Name|first|second". "loadcomplete" is missing here,
        // so that request is answered locally yet still gives true.
        assertEquals(Arrays.asList("Post|/pay|", "HideMerchant|shop|1", "StartApp|com.example.app|", "Request|sync|now"), ShadowEngine.received);
        // A 400-character line reaches the "BONUSKU LOG" tag cut to its first 300 characters,
        // while a short line passes whole.
        String line = "0123456789".repeat(40);
        js.Log(line);
        js.Log("short");
        assertEquals(line.substring(0, 300), ShadowLog.getLogsForTag("BONUSKU LOG").get(0).msg);
        assertEquals("short", ShadowLog.getLogsForTag("BONUSKU LOG").get(1).msg);
    }
}
