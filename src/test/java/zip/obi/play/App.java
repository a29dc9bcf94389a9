package zip.obi.play;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.symbol.emdk.barcode.Scanner;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nativelib.ShadowEngine;

/**
 * The host's part of a start: Android creating the service, launching the activity, the WebView
 * loading. Tests extend it.
 */
@RunWith(RobolectricTestRunner.class)
abstract class App {
    /** Each test ends with the stand-ins cleared and without MainActivity's ErrorHandler, whose Fatal would end the JVM. */
    @After
    public void reset() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        ShadowEngine.reset();
        Scanner.busy = false;
    }

    static ObiZipService startService() {
        return Robolectric.buildService(ObiZipService.class).create().get();
    }

    /** Launches MainActivity and waits until its version poll has opened the start page. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().popup != null);
        return controller;
    }

    /** The WebView's part: the page in the main view has finished loading. */
    static void pageFinished(MainActivity main) {
        WebView web = main.popup.mainView;
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle(Duration.ofSeconds(1));
    }

    /** Service, activity and start page, as a person sees it once started. */
    static ActivityController<MainActivity> start() {
        startService();
        ActivityController<MainActivity> controller = launch();
        pageFinished(controller.get());
        return controller;
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the app's other threads have made the condition true. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }
}
