package zip.obi.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ZebraBarcodeTest extends App {
    private static String saved() {
        return Engine.AppRequest("Load", "barcode.dat", "");
    }

    @Test
    public void eachScanIsCleanedNumberedAndSaved() {
        MainActivity main = App.start().get();
        assertEquals("1", ((BonuskuInt) shadowOf(main.popup.mainView).getJavascriptInterface("BonuskuInt")).GetCookie("appbarcode"));
        Scanner.hardTrigger("\u000240\"12'34\r\n\u007f");
        assertEquals("{\"1\":{\"nr\":1,\"scan\":[\"401234\"]}}", saved());
        Scanner.hardTrigger("99");
        assertEquals("{\"1\":{\"nr\":2,\"scan\":[\"99\"]}}", saved());
    }

    @Test
    public void scannerStopsOnPauseAndStartsOnResume() {
        ActivityController<MainActivity> controller = App.start();
        controller.pause();
        Scanner.hardTrigger("11");
        assertEquals("", saved());
        controller.resume();
        Scanner.hardTrigger("22");
        assertEquals("{\"1\":{\"nr\":1,\"scan\":[\"22\"]}}", saved());
    }

    @Test
    public void scannerHeldByAnotherAppAtStartIsRetried() {
        Scanner.busy = true;
        App.start();
        Scanner.busy = false;
        App.waitFor(() -> {
            Scanner.hardTrigger("33");
            return !saved().isEmpty();
        });
    }
}
