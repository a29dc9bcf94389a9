/*
 * Launcher activity that waits for the native engine to report ready, then hands the screen to a
 * Popup web view. onCreate either shows a saved crash report or sets up the splash layout, starts
 * ObiZipService and polls the engine version every 500 ms from a Timer thread until a ready flag
 * appears; StartWebView then builds the Popup. SafeBnkRequest is the activity-side route for
 * engine requests and recovers from timeouts by killing and restarting the service. Uncaught
 * exceptions go through Fatal, which stores the stack trace and relaunches, so the next onCreate
 * shows it.
 */
package zip.obi.play;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    static {
        System.loadLibrary("native-lib");
    }
    public static native void BnkClose();
    public static native String BnkGetOob();
    private static native String BnkRequest(String command, String json, String arg);

    /**
     * Set true only in StartWebView, right after popup is created, so it tells callbacks that
     * popup is usable.
     */
    boolean isStarted = false;
    boolean appInForeground = false;
    Popup popup = null;
    String imageFolder = "";

    /**
     * Compares lengths first, then reads both files a byte at a time up to that length; "abc"
     * against "abd" returns false at the third byte. Any IOException, including a file that cannot
     * be opened, yields false.
     */
    private boolean fileCompare(File f1, File f2) {
        try {
            long len = f1.length();
            if (len != f2.length())
                return false;
            InputStream in1 = new BufferedInputStream(new FileInputStream(f1));
            InputStream in2 = new BufferedInputStream(new FileInputStream(f2));
            for (long i = 0; i < len; ++i) {
                if (in1.read() != in2.read())
                    return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int someData = 0;

    public static final Handler handler = new Handler();
    /**
     * Static so BonuskuInt can read it without an activity reference; null when the Zebra library
     * class is absent.
     */
    public static ZebraBarcode zebraBarcode = null;
    /**
     * Set in onCreate; SafeBnkRequest uses it for system services, the dialog and restarting the
     * service, so it needs onCreate to have run first.
     */
    private static MainActivity myMain = null;


    public static String SafeBnkRequest(String command, String json, String arg) {
        String result = BnkRequest(command, json, arg);
        Log.d("Bonusku REQUEST", "Bonusku REQUEST result = " + result);
        if (!result.equals("@TIMEOUT"))
            return result;
        boolean stopped = false;
        boolean first = true;
        for (;;) {
            result = BnkRequest(command, json, arg);
            Log.d("Bonusku REQUEST", "Bonusku REQUEST result = " + result);
            if (!result.equals("@TIMEOUT"))
                break;

            // service does not respond --> kill its processes
            ActivityManager manager = ((ActivityManager) myMain.getSystemService(Context.ACTIVITY_SERVICE));
            List< ActivityManager.RunningAppProcessInfo> procesos = manager.getRunningAppProcesses();
            for(int i=0; i< procesos.size(); i++) {
                ActivityManager.RunningAppProcessInfo proceso = procesos.get(i);
                if (proceso.processName.equalsIgnoreCase("zip.obi.play:ObiZipServiceProcess") || proceso.processName.equalsIgnoreCase("zip.obi.play:ObiZipScannerProcess")) {
                    android.os.Process.killProcess(proceso.pid);
                    stopped = true;
                }
            }
            // Example: the calls at the top and at the start of the loop both time out, a service
            // process is killed, the thread sleeps 200 ms, the service is restarted and the third
            // call answers, so the loop breaks with stopped true.
            if (first) {
                first = false;
                if (stopped)
                    SystemClock.sleep(200);
            } else {
                Log.d("Bonusku REQUEST", "Bonusku REQUEST show dialog !");
                try {
                    // The version poll's timer thread has no looper of its own for the dialog.
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(myMain);
                    builder.setMessage("Service stopped - retry ?");
                    builder.setTitle("Alert !");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            throw new RuntimeException();
                        }
                    });
                    // No closes the whole task: finishAndRemoveTask from API 21, finishAffinity
                    // before that.
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                myMain.finishAndRemoveTask();
                            else
                                myMain.finishAffinity();
                        }
                    });

                    final AlertDialog alert = builder.create();
                    alert.show();
                    // Runs a nested message loop for the dialog; it only ends when the Yes handler
                    // throws, which unwinds out of loop() into the catch below and continues with
                    // the restart and retry.
                    Looper.loop();
                } catch (RuntimeException e) {
                }
                // Once a dialog has been shown, the page is always told about the stop.
                stopped = true;
            }
            // If the service still runs, startService only delivers another start command to it.
            myMain.startService(new Intent(myMain, ObiZipService.class));
            result = BnkRequest(command, json, arg);
            Log.d("Bonusku REQUEST", "Bonusku REQUEST result = " + result);
            if (!result.equals("@TIMEOUT"))
                break;
        }

        // The page is told 500 ms later, on the UI thread. The report is skipped if there is no
        // page yet or the page defines no bnkReportError.
        if (stopped) {
            Timer t = new java.util.Timer();
            t.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            t.cancel();
                            myMain.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (myMain.popup != null)
                                        myMain.popup.mainView.loadUrl("javascript:if (window.bnkReportError) { window.bnkReportError('Service stopped.'); }");
                                }
                            });
                        }
                    },
                    500
            );
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first so SafeBnkRequest, run from the version timer started below, can use this
        // activity.
        myMain = this;
        isStarted = false;
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("store", Context.MODE_PRIVATE);
        // A non-empty value was stored by Fatal before the last exit; then only the error screen
        // is built, and the method returns before the service, timer and barcode setup.
        String fatal = preferences.getString("fatalerror", "");
        if (!fatal.isEmpty()) {
            Point sSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(sSize);
            int screenWidth = sSize.x;
            int screenHeight = sSize.y;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                screenHeight -= getResources().getDimensionPixelSize(resourceId);
            }
            // Sizes come from the shorter side. Example: 1080 by 1800 usable pixels at density 3
            // gives framesize 1080/30 = 36 px and fontsize (int)(1080/90) = 12, so the caption is
            // 108 px tall with text size 18.
            int framesize = (screenWidth < screenHeight ? screenWidth : screenHeight) / 30;
            int fontsize = (int) ((screenWidth < screenHeight ? screenWidth : screenHeight) / (getResources().getDisplayMetrics().density * 30));

            RelativeLayout views = new RelativeLayout(this);
            TextView caption = new TextView(this);
            caption.setTextSize(fontsize * 3 / 2);
            caption.setTextColor(Color.BLACK);
            caption.setBackgroundColor(Color.RED);
            caption.setGravity(Gravity.CENTER);
            caption.setText("An error has occured.");
            views.addView(caption, Position(0, 0, screenWidth, framesize * 3));

            TextView msg = new TextView(this);
            msg.setTextSize(fontsize);
            msg.setGravity(Gravity.TOP | Gravity.LEFT);
            msg.setText(fatal);
            ScrollView msgView = new ScrollView(this);
            msgView.addView(msg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The message area starts 3 frames down and is 7 frames shorter than the screen, so it
            // ends exactly where the 4-frame button bar starts; in the example, y 108 to 1656.
            views.addView(msgView, Position(0, framesize * 3, screenWidth, screenHeight - framesize * 7));

            RelativeLayout bottom = new RelativeLayout(this);
            bottom.setBackgroundColor(0xffc0c0c0);
            Button exit = new Button(this);
            exit.setText("Exit");
            exit.setTextSize(fontsize * 2);
            exit.setPadding(0, 0, 0, 0);
            exit.setBackgroundColor(Color.BLACK);
            exit.setTextColor(0xffc0c0c0);
            exit.setGravity(Gravity.CENTER);
            exit.setOnClickListener(new OnErrorButton(false));
            // Each button is half the width less 2 px with a 1 px inset, so in the example both
            // are 538 px wide, at x 1 and x 541.
            bottom.addView(exit, Position(1, 1, screenWidth / 2 - 2, framesize * 4 - 3));
            Button restart = new Button(this);
            restart.setText("Restart");
            restart.setTextSize(fontsize * 2);
            restart.setBackgroundColor(Color.BLACK);
            restart.setTextColor(Color.WHITE);
            restart.setGravity(Gravity.CENTER);
            restart.setPadding(0, 0, 0, 0);
            restart.setOnClickListener(new OnErrorButton(true));
            bottom.addView(restart, Position(screenWidth / 2 + 1, 1, screenWidth / 2 - 2, framesize * 4 - 3));
            views.addView(bottom, Position(0, screenHeight - framesize * 4, screenWidth, framesize * 4 - 1));
            setContentView(views);
            return;
        }

        setContentView(R.layout.main);
        // From here on, uncaught exceptions in threads without their own handler go to
        // ErrorHandler, which records them and relaunches.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(this));

        UpdateLogoSize();
        TextView info = findViewById(R.id.info);
        TextView logoText3 = findViewById(R.id.logotext3);
        ProgressBar progress = findViewById(R.id.progress);
        // The poll runs on the Timer's single background thread every 500 ms after a 200 ms delay,
        // so SafeBnkRequest can block here without freezing the UI; only view updates are posted
        // to the UI thread.
        Timer t1 = new java.util.Timer();
        t1.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        final String s = SafeBnkRequest("Version", "", "");
                        final String[] a = s.split(",");
                        // The reply is read as comma fields: 0 shown as the version, 1 a ready
                        // flag, 2 an int progress, 3 optional info. Field 1 must start with a
                        // digit 1 to 9: "2.1,1,100,OK" starts the web view, while
                        // "2.1,0,40,Loading" keeps polling and shows 40.
                        if (a.length >= 2 && a[1].length() >= 1 && (a[1].charAt(0) > '0' && a[1].charAt(0) <= '9')) {
                            // The Timer has one thread and this cancels later runs, so the start
                            // path is posted at most once.
                            t1.cancel();
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logoText3.setText("Starting...");
                                    progress.setVisibility(View.INVISIBLE);
                                    info.setText(a.length > 3 ? a[3] : "");
                                    StartWebView(savedInstanceState);
                                }
                            });
                        }
                        // Posted on every poll, including the one that starts the web view; field
                        // 2 must parse as an int, otherwise the exception reaches the handler
                        // installed above.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String[] a = s.split(",");
                                if (a.length >= 3) {
                                    logoText3.setText("Version " + a[0]);
                                    progress.setProgress(Integer.parseInt(a[2]));
                                    info.setText(a.length > 3 ? a[3] : "");
                                }
                            }
                        });
                    }
                },
                200,
                500
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for camera and fine location together when either is missing;
            // onRequestPermissionsResult is empty, so startup goes on whatever the user answers.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            }
        }

        startService(new Intent(MainActivity.this, ObiZipService.class));

        try {
            // Zebra barcode support only when the EMDK library is present
            Class.forName("com.symbol.emdk.EMDKManager");
            zebraBarcode = new ZebraBarcode(MainActivity.this);
        } catch (ClassNotFoundException nf) {
            zebraBarcode = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInForeground = true;
        // Started again on every resume, as well as in onCreate.
        startService(new Intent(MainActivity.this, ObiZipService.class));
        if (zebraBarcode != null)
            zebraBarcode.start(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appInForeground = false;
        if (zebraBarcode != null)
            zebraBarcode.stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // popup exists only after StartWebView, so an intent arriving during the splash phase is
        // stored by setIntent but reloads nothing.
        if (isStarted)
            popup.LoadMainPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (popup != null)
            popup.onSaveInstanceState(outState);
    }

    void UpdateLogoSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        LinearLayout layout = findViewById(R.id.logolayout);
        ImageView logo = findViewById(R.id.logo);
        TextView logoText1 = findViewById(R.id.logotext1);
        TextView logoText2 = findViewById(R.id.logotext2);
        TextView logoText3 = findViewById(R.id.logotext3);
        if (metrics.heightPixels >= metrics.widthPixels) {
            float textResolution = getResources().getDisplayMetrics().density * 12.0f;
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels * 2 / 3, metrics.widthPixels * 2 / 3);
            params.gravity = Gravity.CENTER;
            logo.setLayoutParams(params);
            logoText1.setTextSize(metrics.widthPixels / textResolution);
            logoText2.setTextSize(metrics.widthPixels / textResolution);
            logoText3.setTextSize(metrics.widthPixels / textResolution * 2 / 3);
        } else {
            float textResolution = getResources().getDisplayMetrics().density * 16.0f;
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels / 4, metrics.widthPixels / 4);
            params.gravity = Gravity.CENTER;
            logo.setLayoutParams(params);
            logoText1.setTextSize(metrics.heightPixels / textResolution);
            logoText2.setTextSize(metrics.heightPixels / textResolution);
            logoText3.setTextSize(metrics.heightPixels / textResolution * 2 / 3);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the popup first; default handling runs only when BackButton returns false.
        if (popup != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (popup.BackButton())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void StartWebView(Bundle savedInstanceState) {
        // The runnable lets the Popup finish this activity when it runs it.
        popup = new Popup(MainActivity.this, handler, getWindowManager(), false, savedInstanceState);
        isStarted = true;
        popup.ShowMain(new Runnable() {
            @Override
            public void run() {
		        MainActivity.this.finish();
            }
        });
    }

    /**
     * Places a child at an absolute pixel position through left and top margins.
     */
    RelativeLayout.LayoutParams Position(int mleft, int mtop, int mwidth, int mheight) {
        RelativeLayout.LayoutParams result = new RelativeLayout.LayoutParams(mwidth, mheight);
        result.leftMargin = mleft;
        result.topMargin = mtop;
        return result;
    }

    class ErrorHandler implements Thread.UncaughtExceptionHandler {
		Activity myActivity;
		String mess;
		ErrorHandler(Activity activity) {
			myActivity = activity;
		}
		public void uncaughtException(Thread thread, Throwable ex) {
			MainActivity.this.Fatal(myActivity, "Unhandled exception", ex);
		}
    }

    /**
     * Stores the stack trace, or msg when ex is null, under fatalerror with commit, which writes
     * before returning, so the text is on disk before System.exit. The new MainActivity started in
     * a fresh task then shows it; with a null activity nothing is saved and the process just
     * exits.
     */
    void Fatal(Activity activity, String msg, Throwable ex) {
    	if (activity != null) {
            SharedPreferences preferences = getSharedPreferences("store", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String message = ex != null ?  Log.getStackTraceString(ex) : msg;
            editor.putString("fatalerror", message);
            editor.commit();
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            activity.startActivity(intent);
            activity.finish();
		}
    	System.exit(0);
	}

    private class OnErrorButton implements View.OnClickListener {
        boolean restart;
        OnErrorButton(boolean start) {
            restart = start;
        }
        /**
         * Clears fatalerror first so the next onCreate takes the normal path; Restart opens a new
         * MainActivity before this one finishes, Exit only finishes.
         */
        public void onClick(View v) {
            SharedPreferences preferences = getSharedPreferences("store", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("fatalerror", "");
            editor.commit();
            if (restart) {
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }


}
