package zip.obi.play;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows: mvn -B -q test -Dtest=StartApp
 * Not named like a test, so the suite leaves it out.
 */
public class StartApp extends App {
    @Test
    public void run() {
        App.startService();
        MainActivity main = App.launch().get();
        print(main, "Started");
        App.pageFinished(main);
        print(main, "Start page loaded");
    }

    private static void print(MainActivity main, String when) {
        View splash = main.findViewById(R.id.splash);
        System.out.println("== " + when);
        for (int id : new int[] {R.id.logotext1, R.id.logotext2, R.id.logotext3, R.id.info})
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + ((TextView) main.findViewById(id)).getText());
        ProgressBar progress = main.findViewById(R.id.progress);
        System.out.println("progress: " + progress.getProgress() + (progress.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        System.out.println("main web view: " + shadowOf(main.popup.mainView).getLastLoadedUrl());
        System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? "visible" : "gone"));
    }
}
