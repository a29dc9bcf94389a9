/*
 * Runs as a sticky background service. It loads the native library, lays out the app's folders
 * under the private files directory, computes a per-device calibration offset and passes all of
 * these to Engine.StartService. While alive, the instance publishes itself through the static
 * service field, and bound clients reach it through MyBinder. Debug output always goes to logcat;
 * when run/start.html exists it is also appended to obizip/debug.txt, which onCreate deletes at
 * each start. Once start-up installs ErrorHandler, uncaught exceptions on any thread become log
 * lines.
 */
package zip.obi.play;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObiZipService extends Service {

    public static ObiZipService service;
    public volatile Handler handler;
    public volatile Context context;
    public volatile ErrorHandler errorHandler;
    public volatile MyBinder binder;
    public volatile Popup popup = null;

    static {
        // Runs once when the class is loaded, so the native code behind Engine is present before
        // onCreate calls into it.
        System.loadLibrary("native-lib");
    }

    public int    serverId;
    public NetMonitor netMonitor = null;
    public boolean isDebugVersion = false;

    String     rootFolder = "";
    String contentFolder = "";
    String   backupFolder = "";

    public void messageMe(String message) {
        System.out.println(message);
        Log.d("OBI zip Callback", message);
    }

    @Override
    public void onCreate() {
        Log.d("OBI.zip Service", "START SERVICE !");

        MainActivity.someData = 1;

        service = this;

        // Notification channels exist only from API 26. The sound is cleared so notifications on
        // the "obizip" channel are silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("obizip", "obizip", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            mgr.createNotificationChannel(channel);
        }

        String files = getFilesDir().getAbsolutePath();
        this.rootFolder = files + "/obizip/root/";
        this.contentFolder = rootFolder + "run/";
        // A start.html under obizip/run/ moves content to that folder instead of root/run/. The
        // same file check below also turns on debug-file logging.
        final File file = new File(files + "/obizip/run/", "start.html");
        if(file.exists())
            this.contentFolder = files + "/obizip/run/";
        this.backupFolder = files + "/obizip/test/";
        try {
            Object lockDebug = new Object();
            try {
                // Removing the old log here means debug.txt holds only output from the current
                // run; a missing file is not an error.
                new File(files + "/obizip", "debug.txt").delete();
            } catch (Exception ignored) {}
            this.isDebugVersion = new File(files + "/obizip/run/", "start.html").exists();
            synchronized (lockDebug) {
                context = getApplicationContext();
                handler = new Handler(Looper.getMainLooper());
                errorHandler = new ErrorHandler();
            }

            // Calibrate
            String manufacturer = android.os.Build.MANUFACTURER;
            int recalibrate = 0;
            DisplayMetrics m = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(m);
            // Diagonal in inches, from pixels divided by dots per inch. For example, 1080x1920 at
            // 400 dpi gives sqrt(2.7² + 4.8²) ≈ 5.5, which is under the 6.0 threshold and leaves
            // recalibrate at 0.
            double screenSize = Math.sqrt(Math.pow(m.widthPixels / m.xdpi, 2) + Math.pow(m.heightPixels / m.ydpi, 2));
            if(screenSize > 6.0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                recalibrate = -8;
            // Manufacturer offsets add on top of the screen-size term. One listed manufacturer
            // gets no offset and any unlisted one gets +8, so a large screen from an unlisted
            // maker ends at -8 + 8 = 0.
            if (!manufacturer.equalsIgnoreCase("samsung"))
                if (manufacturer.equalsIgnoreCase("advan"))
                    recalibrate -= 5;
                else if (manufacturer.equalsIgnoreCase("asus"))
                    recalibrate += 10;
                else if (manufacturer.equalsIgnoreCase("lg"))
                    recalibrate += 6;
                else if (manufacturer.equalsIgnoreCase("lenovo"))
                    recalibrate += 13;
                else if (manufacturer.equalsIgnoreCase("zte"))
                    recalibrate -= 6;
                else
                    recalibrate += 8;
            Alert(DEBUG_POPUP, "Manufacturer: "+manufacturer+", "+"Screen size: "+screenSize+" -> calibrate = "+recalibrate);

            // Start engine
            Engine.StartService(false, true, rootFolder, contentFolder, backupFolder, recalibrate);
            // Read only after StartService, because the id comes from the engine that was just
            // started.
            this.serverId = Engine.GetServerId();
            // Installed after the engine starts, so exceptions thrown earlier in onCreate go to
            // the surrounding catch instead.
            Thread.setDefaultUncaughtExceptionHandler(errorHandler);

            binder = new MyBinder("01.06");
            Log.d("OBI.zip NetMonitor", "Start Network monitor (1)");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("OBI.zip NetMonitor", "Start Network monitor (2)");
                // Created only on Lollipop and later; onDestroy relies on the null check to skip
                // unregistering on older systems.
                netMonitor = new NetMonitor(this);
            }

            super.onCreate();
        }
        catch (Exception e) {
            Fatal("Service start-up exception", e);
        }

        // Logged whether or not start-up threw.
        Debug(DEBUG_GENERAL, "Service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed and call this with
        // a null intent, hence the check.
        if(intent != null)
            intent.getExtras();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Debug(DEBUG_GENERAL, "OnDestroy()");
        if (netMonitor != null)
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netMonitor);
        service = null;
        super.onDestroy();
    }

    /**
     * Binder handed out by onBind. Its overrides report the version, route HTML log text into
     * Debug at DEBUG_HTML and record whether the app is in the foreground.
     */
    public class MyBinder extends BonuskuBinder
    {
        int statusVersionNr = 1;
        final String version;
        boolean appInForeground = false;
        final Object lock = new Object();

        MyBinder(String version)
        {
            this.version = version;
        }

        @Override
        String GetVersion()
        {
            return version;
        }

        @Override
        void Log(String msg) {
            ObiZipService.this.Debug(DEBUG_HTML, "HTML: "+msg);
        }

        @Override
        void AppInForeground(boolean foreground)
        {
            appInForeground = foreground;
        }
    }

    /**
     * Formats the full stack trace into one string and records it through Alert; it neither
     * rethrows nor ends the thread itself.
     */
    public class ErrorHandler implements Thread.UncaughtExceptionHandler {

        ErrorHandler() {
        }

        public void uncaughtException(Thread th, Throwable e)
        {
            StringWriter err = new StringWriter();
            PrintWriter out = new PrintWriter(err);
            e.printStackTrace(out);
            out.flush();
            Alert(DEBUG_GENERAL, "FATAL Uncaught exception: "+e+"  "+err.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;  //Schnittstelle um auf den Server zuzugreifen
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // The last client has left, so the app is marked as no longer in the foreground. Returning
        // true asks the system to call onRebind rather than onBind when a client binds again.
        binder.AppInForeground(false);
        return true;
    }

    /**
     * These levels index showDebug, so any level passed to Debug must be 0 through 7.
     */
    public static final int DEBUG_GENERAL = 0;
    public static final int DEBUG_BLE_INFO = 1;
    public static final int DEBUG_BLE_ERROR = 2;
    public static final int DEBUG_MESSAGE = 3;
    public static final int DEBUG_CONTENT = 4;
    public static final int DEBUG_POPUP = 5;
    public static final int DEBUG_CRYPTO = 6;
    public static final int DEBUG_HTML = 7;
    public static final boolean[] showDebug = {true, true, true, true, true, true, true, true};

    public void Alert(int level, String msg)
    {
        Debug(level, "ALERT: " + msg);
    }

    public void Debug(int level, String msg)
    {
        Log.d("Bonusku Service", msg);

        // The file is written only when isDebugVersion is set and that level is enabled. It is
        // opened in append mode and closed on each call, and write failures are swallowed so
        // logging never throws to the caller.
        if(isDebugVersion && showDebug[level]) {
            String root = getFilesDir().getAbsolutePath();
            FileWriter fw = null;
            try {
                fw = new FileWriter(root + "/obizip/debug.txt", true);
                // Each line starts with a wall-clock time such as 14:03:27.512 and ends in CRLF.
                fw.write(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " " + msg + "\r\n");
                fw.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Same formatting as ErrorHandler, with the caller's message in front; used for exceptions
     * that were caught.
     */
    public void Fatal(String msg, Exception e) {
        StringWriter err = new StringWriter();
        PrintWriter out = new PrintWriter(err);
        e.printStackTrace(out);
        out.flush();
        Alert(DEBUG_GENERAL, "FATAL " + msg+": "+e+"  "+err.toString());
    }
}
