/*
 * Drives MainActivity through Robolectric's controllers and the main looper, using App's helpers
 * and ShadowEngine's static fields. The tests cover start-up: the permission request, the service
 * start and the version poll that opens the start page. They also cover the retry dialog shown
 * when the service does not answer, and reloading or keeping the page on a new intent or a
 * recreation. The rest covers the back key, the error screen built from a stored fatal trace, and
 * a bridge request that times out.
 */
package zip.obi.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import nativelib.ShadowEngine;

public class MainActivityTest extends App {
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String url(MainActivity main) {
        // This is the last URL loaded into the main view, including javascript: URLs, which the
        // last test uses to see what the page was told.
        return shadowOf(main.popup.mainView).getLastLoadedUrl();
    }

    @Test
    public void startShowsVersionOpensStartPageAndFadesSplash() {
        App.startService();
        MainActivity main = App.launch().get();
        // Start-up asks for the camera and fine location together, with request code 3.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        assertEquals(ObiZipService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // Once the engine reports ready, the version and info text show, the progress bar hides
        // and the start page under files/obizip/root/run loads.
        assertEquals("Version " + ShadowEngine.VERSION, text(main, R.id.logotext3));
        assertEquals("Engine stand-in ready", text(main, R.id.info));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
        assertEquals("file://" + main.getFilesDir() + "/obizip/root/run/start.html", url(main));
        // The splash stays visible until the page reports it has finished loading, then becomes
        // GONE rather than INVISIBLE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
        App.pageFinished(main);
        assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void versionPollWaitsUntilTheEngineIsReady() {
        // Progress below 100 keeps the version poll waiting, and the bar mirrors the value, here
        // 40. No page is opened meanwhile, so popup stays null.
        ShadowEngine.progress = 40;
        App.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressBar progress = main.findViewById(R.id.progress);
        App.waitFor(() -> progress.getProgress() == 40);
        assertEquals("Engine stand-in loading", text(main, R.id.info));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertNull(main.popup);
        ShadowEngine.info = "";     // "1.0,1,100,": no info field
        // Raising progress to 100 lets the poll finish and open the page. The emptied info leaves
        // the info text blank.
        ShadowEngine.progress = 100;
        App.waitFor(() -> main.popup != null);
        assertEquals("", text(main, R.id.info));
    }

    @Test
    public void versionPollThatTimesOutAsksToRetryBeforeThereIsAPage() throws Exception {
        ShadowEngine.progress = 40;
        // The activity is built but not yet set up, so the service process is listed before
        // onCreate. No service is started, so the first poll goes unanswered and times out.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        serviceProcess(controller.get());
        MainActivity main = controller.setup().get();
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Service stopped - retry ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The service is started before the positive button is pressed, so the retried poll gets
        // an answer. The answer is progress 40 again.
        App.startService();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgressBar progress = main.findViewById(R.id.progress);
        App.waitFor(() -> progress.getProgress() == 40);
        Thread.sleep(600);  // the page would be told 500 ms after the answer
        // Idling runs anything posted during the 600 ms; popup still null shows that the retry
        // opened no page while progress stays at 40.
        App.idle(Duration.ofMillis(10));
        assertNull(main.popup);
    }

    @Test
    public void openAgainLoadsTheEnginesMainPageWhenChanged() throws Exception {
        ActivityController<MainActivity> controller = App.start();
        MainActivity main = controller.get();
        String start = url(main);
        // A "~2" event loads another URL into the main view. The new intent then loads the start
        // page again because the shown page differs from it.
        ShadowEngine.queueEvent("~2file:///elsewhere.html");
        App.waitFor(() -> url(main).equals("file:///elsewhere.html"));
        controller.newIntent(new Intent(main, MainActivity.class));
        assertEquals(start, url(main));
    }

    @Test
    public void recreationKeepsThePage() {
        ActivityController<MainActivity> controller = App.start();
        String next = "file://" + controller.get().getFilesDir() + "/obizip/root/run/next.html";
        // Pushing a history entry makes next.html the view's current URL. After recreate, the new
        // activity's view shows that same URL.
        shadowOf(controller.get().popup.mainView).pushEntryToHistory(next);
        controller.recreate();
        MainActivity again = controller.get();
        App.waitFor(() -> again.popup != null);
        assertEquals(next, again.popup.mainView.getUrl());
    }

    @Test
    public void backClosesPopupThenGoesBackThenLeaves() {
        MainActivity main = App.start().get();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // While a popup shows, the back key's down event is consumed, and the up event closes the
        // popup.
        main.popup.ShowPopup("{}", null, "");
        App.idle(Duration.ofMillis(10));
        assertTrue(main.popup.isShowing());
        assertTrue(main.dispatchKeyEvent(down));
        main.dispatchKeyEvent(up);
        App.idle(Duration.ofMillis(10));
        assertFalse(main.popup.isShowing());

        // With a page to go back to, back calls goBack once and keeps the activity.
        shadowOf(main.popup.mainView).pushEntryToHistory("file:///next.html");
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        assertEquals(1, shadowOf(main.popup.mainView).getGoBackInvocations());
        assertFalse(main.isFinishing());

        // With nothing left to close or go back to, back finishes the activity.
        main.dispatchKeyEvent(down);
        main.dispatchKeyEvent(up);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startInstallsTheErrorHandler() {
        App.start();
        // App.reset removes this handler after every test.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MainActivity.ErrorHandler);
    }

    private static MainActivity errorScreen(String trace) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes the trace synchronously, so onCreate, which runs in setup on the next
        // line, already finds it and builds the error screen.
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("fatalerror", trace).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The view on the screen whose text holds the given text. */
    private static TextView find(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must hold the text, so each match points at a single widget.
        assertEquals(1, found.size());
        return (TextView) found.get(0);
    }

    @Test
    public void errorScreenShowsTraceAndExitOrRestartClearsIt() {
        String trace = "java.lang.IllegalStateException: broken\n\tat zip.obi.play.Popup.run(Popup.java:1)";
        MainActivity main = errorScreen(trace);
        // The error screen shows the message and the whole trace, and builds no popup or page.
        find(main, "An error has occured.");
        assertEquals(trace, find(main, "IllegalStateException: broken").getText().toString());
        assertNull(main.popup);

        // Exit resets "fatalerror" to an empty string and finishes without starting anything.
        // Restart resets it too and starts MainActivity again.
        find(main, "Exit").performClick();
        assertEquals("", main.getSharedPreferences("store", Context.MODE_PRIVATE).getString("fatalerror", null));
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        main = errorScreen(trace);
        find(main, "Restart").performClick();
        assertEquals("", main.getSharedPreferences("store", Context.MODE_PRIVATE).getString("fatalerror", null));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The service's process as Android lists it; a timed out request kills it. */
    private static void serviceProcess(MainActivity main) {
        // Process name and pid 4242 are what the timeout looks up; the test later checks the kill
        // with ShadowProcess.wasKilled(4242).
        shadowOf(main.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("zip.obi.play:ObiZipServiceProcess", 4242, null)));
    }

    @Test
    public void timedOutRequestRestartsTheServiceAsksAndTellsThePage() {
        MainActivity main = App.start().get();
        serviceProcess(main);
        // Clearing the started services lets the check below see only the restart that the timeout
        // causes.
        ShadowEngine.reset();   // the service's process died: nothing answers
        shadowOf(main).clearStartedServices();

        // The bridge call runs on its own thread, as WebView calls JavaScript interfaces off the
        // main thread. While the call waits, the main looper can keep running and show the dialog.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        BonuskuInt js = (BonuskuInt) shadowOf(main.popup.mainView).getJavascriptInterface("BonuskuInt");
        String[] answer = {null};
        new Handler(bridge.getLooper()).post(() -> answer[0] = js.GetCookie("user"));
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service stopped - retry ?", shadowOf(ask).getMessage().toString());
        // The timeout kills pid 4242 and starts the service again.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertNotNull(shadowOf(main).getNextStartedService());

        // After the retry, the page is told through a javascript: URL calling bnkReportError, and
        // the waiting GetCookie returns an empty string.
        App.startService();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> url(main).contains("bnkReportError('Service stopped.')"));
        assertEquals("", answer[0]);
        bridge.quit();
    }
}
