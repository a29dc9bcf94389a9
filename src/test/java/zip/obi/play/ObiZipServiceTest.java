/*
 * Tests ObiZipService's start-up: its folders, a silent notification channel, the engine's server
 * id, the network monitor and the default uncaught-exception handler. It also checks the
 * calibration value logged for each maker and screen size, and the binder's version, logging and
 * foreground flag. Debug mode is switched on by a start.html under files/obizip/run. In that mode
 * the service serves that page and writes a timed debug.txt, starting it afresh each time the
 * service starts.
 */
package zip.obi.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import nativelib.ShadowEngine;

public class ObiZipServiceTest extends App {
    private static String files() {
        return RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    }

    /** Debug content: files/obizip/run/start.html. */
    private static void installDebugContent() throws Exception {
        // This file alone switches debug mode on. The start page is then served from obizip/run
        // instead of obizip/root/run.
        new File(files(), "obizip/run").mkdirs();
        Files.writeString(new File(files(), "obizip/run/start.html").toPath(), "<html></html>");
    }

    private static String debugLog() throws Exception {
        return Files.readString(new File(files(), "obizip/debug.txt").toPath());
    }

    private static boolean logged(String message) {
        // The match is exact against each message under the "Bonusku Service" tag, so the expected
        // text must match character for character.
        return ShadowLog.getLogsForTag("Bonusku Service").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void startPreparesFoldersChannelEngineAndMonitor() {
        ObiZipService service = App.startService();
        assertSame(service, ObiZipService.service);
        assertEquals(files() + "/obizip/root/", service.rootFolder);
        assertEquals(files() + "/obizip/root/run/", service.contentFolder);
        assertEquals(files() + "/obizip/test/", service.backupFolder);
        assertEquals("file://" + files() + "/obizip/root/run/start.html", Engine.AppRequest("StartPage", "", ""));
        assertNull(service.getSystemService(NotificationManager.class).getNotificationChannel("obizip").getSound());
        assertEquals(ShadowEngine.SERVER_ID, service.serverId);
        // The service installs its own handler as the process-wide default for uncaught
        // exceptions.
        assertSame(service.errorHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(service.onBind(new Intent()) instanceof ObiZipService.MyBinder);
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(service.netMonitor));
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        // Without start.html under obizip/run, debug mode stays off and no debug.txt is written.
        assertFalse(service.isDebugVersion);
        assertFalse(new File(files(), "obizip/debug.txt").exists());
    }

    @Test
    public void calibrationByMakerAndScreenSize() {
        // The logged calibrate value depends on the maker and the screen size. At the default
        // screen, samsung gives 0 and Lenovo gives 13. ZTE gives -14 after the qualifiers switch
        // the screen to 800 by 1280 dp.
        ShadowBuild.setManufacturer("samsung");
        App.startService();
        assertTrue(logged("ALERT: Manufacturer: samsung, Screen size: " + screenSize() + " -> calibrate = 0"));
        ShadowBuild.setManufacturer("Lenovo");
        App.startService();
        assertTrue(logged("ALERT: Manufacturer: Lenovo, Screen size: " + screenSize() + " -> calibrate = 13"));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        ShadowBuild.setManufacturer("ZTE");
        App.startService();
        assertTrue(logged("ALERT: Manufacturer: ZTE, Screen size: " + screenSize() + " -> calibrate = -14"));
    }

    private static double screenSize() {
        android.util.DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // The diagonal in inches is worked out as the service logs it. For example, 1080 by 1920
        // pixels at 360 dpi gives 3 and 5.33 inches, so sqrt(9 + 28.44) ≈ 6.12.
        return Math.sqrt(Math.pow(m.widthPixels / m.xdpi, 2) + Math.pow(m.heightPixels / m.ydpi, 2));
    }

    @Test
    public void binderAnswersAndUnbindLeavesTheForeground() throws Exception {
        installDebugContent();
        // Binding through the controller lets unbind call the service's onUnbind. That call clears
        // the appInForeground flag on the same binder this test holds.
        ServiceController<ObiZipService> controller = Robolectric.buildService(ObiZipService.class).create().bind();
        ObiZipService.MyBinder binder = (ObiZipService.MyBinder) controller.get().onBind(new Intent());
        assertEquals("01.06", binder.GetVersion());
        binder.Log("clicked");
        assertTrue(logged("HTML: clicked"));
        // In debug mode each log line is also appended to debug.txt after a time stamp and ends in
        // CRLF.
        assertTrue(debugLog().contains(" HTML: clicked\r\n"));
        binder.AppInForeground(true);
        assertTrue(binder.appInForeground);
        controller.unbind();
        assertFalse(binder.appInForeground);
    }

    @Test
    public void debugContentIsServedLoggedAndClearedAtStart() throws Exception {
        installDebugContent();
        // The earlier run's text is gone, so the service starts the file afresh. The new file
        // holds exactly two time-stamped lines: the calibration alert and "Service started".
        Files.writeString(new File(files(), "obizip/debug.txt").toPath(), "earlier run\r\n");
        ObiZipService service = App.startService();
        assertEquals("file://" + files() + "/obizip/run/start.html", Engine.AppRequest("StartPage", "", ""));
        String log = debugLog();
        assertFalse(log.contains("earlier run"));
        assertTrue(log.matches("(?s)\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d ALERT: Manufacturer: .*\r\n\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d Service started\r\n"));
        service.errorHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
        // The fatal line carries the exception, two spaces, then its full stack trace with
        // "\n\tat" frames.
        assertTrue(debugLog().contains(" ALERT: FATAL Uncaught exception: java.lang.IllegalStateException: broken  java.lang.IllegalStateException: broken\n\tat zip.obi.play.ObiZipServiceTest."));
    }
}
