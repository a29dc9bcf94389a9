/*
 * Tests Popup, which holds the main web view and a dialog with a web view of its own. ShadowEngine
 * queues engine events that reach these pages: "~1" updates a table, "~2" loads a URL and "~3"
 * shows a popup. Before the main page has finished loading, none of this acts. An answer given
 * through the popup page's bridge closes the dialog, and a yes also runs the caller's callback.
 */
package zip.obi.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.time.Duration;

import nativelib.ShadowEngine;

public class PopupTest extends App {
    private static String table(String name) {
        // A table update is this javascript: URL. The guard makes it do nothing on a page that has
        // no bnk callback.
        return "javascript:if (window.bnk && window.bnk.InternalTableUpdateCallback) { window.bnk.InternalTableUpdateCallback('" + name + "'); }";
    }

    /** The popup's web view, as the dialog shows it. */
    private static WebView popupView(MainActivity main) {
        // The dialog's content view holds the popup's web view as its first child.
        return (WebView) ((ViewGroup) main.popup.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void engineEventsReachThePages() throws Exception {
        MainActivity main = App.start().get();
        WebView mainView = main.popup.mainView;
        String start = shadowOf(mainView).getLastLoadedUrl();

        // A "~3" event with JSON shows the popup. A "~1" update is then loaded into both the main
        // view and the popup's view.
        ShadowEngine.queueEvent("~3{\"title\":\"Pay\"}");
        App.waitFor(() -> main.popup.isShowing());
        ShadowEngine.queueEvent("~1orders");
        App.waitFor(() -> table("orders").equals(shadowOf(mainView).getLastLoadedUrl()));
        assertEquals(table("orders"), shadowOf(popupView(main)).getLastLoadedUrl());

        // A "~2" event loads its URL into the main view and clears that view's history.
        ShadowEngine.queueEvent("~2file:///elsewhere.html");
        App.waitFor(() -> "file:///elsewhere.html".equals(shadowOf(mainView).getLastLoadedUrl()));
        assertTrue(shadowOf(mainView).wasClearHistoryCalled());
        // An "account" update here ends with the start page loaded again in the main view, instead
        // of the callback URL.
        ShadowEngine.queueEvent("~1account");
        App.waitFor(() -> start.equals(shadowOf(mainView).getLastLoadedUrl()));
    }

    @Test
    public void beforeTheMainPageHasLoadedNothingShowsOrUpdates() throws Exception {
        App.startService();
        MainActivity main = App.launch().get();
        String start = shadowOf(main.popup.mainView).getLastLoadedUrl();
        // Until pageFinished, the table update loads nothing and the popup does not show, while
        // BackButton still returns true.
        main.popup.UpdateTable("account");
        main.popup.ShowPopup("{}", null, "");
        App.idle(Duration.ofSeconds(1));
        assertEquals(start, shadowOf(main.popup.mainView).getLastLoadedUrl());
        assertFalse(main.popup.isShowing());
        assertTrue(main.popup.BackButton());
    }

    @Test
    public void popupShowsTheEnginesPageAndItsAnswerClosesIt() {
        MainActivity main = App.start().get();
        boolean[] yes = {false};
        // Showing a popup for a peer makes that peer the engine's active peer.
        main.popup.ShowPopup("{}", () -> yes[0] = true, "peer7");
        App.idle(Duration.ofMillis(10));
        assertTrue(main.popup.isShowing());
        assertTrue(Engine.HasActivePeer());
        WebView page = popupView(main);
        // The popup's page is popup.html from the content folder. Its view carries the bridge
        // under both names, as the main view does.
        assertEquals("file://" + main.getFilesDir() + "/obizip/root/run/popup.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("OBIzipInt") instanceof BonuskuInt);
        BonuskuInt js = (BonuskuInt) shadowOf(page).getJavascriptInterface("BonuskuInt");
        // A no closes the popup without running the callback and cancels the active peer. A yes
        // closes it and runs the callback.
        js.Response(Popup.RESPONSE_NO);
        App.idle(Duration.ofMillis(10));
        assertFalse(main.popup.isShowing());
        assertFalse(yes[0]);
        assertFalse(Engine.HasActivePeer());

        main.popup.ShowPopup("{}", () -> yes[0] = true, "peer7");
        App.idle(Duration.ofMillis(10));
        js.Response(Popup.RESPONSE_YES);
        App.idle(Duration.ofMillis(10));
        assertFalse(main.popup.isShowing());
        assertTrue(yes[0]);
    }
}
