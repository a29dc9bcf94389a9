/*
 * Connects a hardware barcode scanner through the EMDK library and saves each scan through
 * MainActivity.SafeBnkRequest. Opening is asynchronous: the constructor requests the manager,
 * onOpened starts the scanner, and onStatus both marks it enabled and arms a new read whenever it
 * goes idle. A one-second watchdog timer, keyed on the status field, drives recovery: a first
 * attempt, a second attempt, then a full release and a fresh start three seconds later. Timer
 * callbacks do their work on the UI thread through runOnUiThread.
 */
package zip.obi.play;

import android.widget.Toast;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.Timer;
import java.util.TimerTask;

public class ZebraBarcode implements EMDKManager.EMDKListener, Scanner.StatusListener, Scanner.DataListener  {

    private MainActivity main = null;
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;
    private int seqNr = 1;
    private boolean awaitEnable = false;
    private Timer    timer = null;

    /**
     * STOP means idle and free to start. STARTING and RETRY are the first and second attempts
     * waiting on the watchdog. ENABLED means the scanner reported scanning or waiting.
     */
    enum Status { STOP, STARTING, ENABLED, RETRY };
    private Status status = Status.STOP;

    ZebraBarcode(final MainActivity main) {
        this.main = main;
        status = Status.STARTING;
        // The manager arrives later in onOpened; a failed request leaves the status at STOP.
        EMDKResults results = EMDKManager.getEMDKManager(this.main.getApplicationContext(), this);
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS)
            status = Status.STOP;
    }

    public void stop() {
        if(status == Status.STOP)
            return;
        // Cancelling the timer first keeps a pending watchdog or restart from reopening the
        // scanner after the release.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        unlink();
    }

    /**
     * Each scanner call has its own try, so a failure in one step does not skip the later ones.
     * Only the barcode feature is released; the manager is kept for a later start.
     */
    private void unlink() {
        status = Status.STOP;
        if(emdkManager == null)
            return;
        if(scanner != null) {
            try {
                scanner.disable();
            } catch (Exception ignored) { }
            try {
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
            } catch (Exception ignored) { }
            try {
                scanner.release();
            } catch (Exception ignored) { }
            scanner = null;
        }
        barcodeManager = null;
        emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        this.emdkManager = emdkManager;
        // Reset to STOP so that start passes its guard.
        status = Status.STOP;
        start(false);
    }

    public void start(boolean pause) {
        // Only an idle instance starts, which keeps watchdog retries from overlapping.
        if(status != Status.STOP)
            return;
        status = pause ? Status.RETRY : Status.STARTING;
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // If onStatus has not set ENABLED within a second, the first attempt is retried once as
        // RETRY. If that also stalls, everything is released and start(false) runs again after
        // three seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(status == Status.STARTING) {
                            status = Status.STOP;
                            start(true);
                        }
                        else if(status == Status.RETRY) {
                            unlink();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    main.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            start(false);
                                        }
                                    });
                                }
                            }, 3000);
                        }
                    }
                });
            }
        }, 1000);

        // A missing manager, barcode manager or device ends the attempt early and leaves the retry
        // to the watchdog.
        if (emdkManager == null)
            return;
        if (barcodeManager == null) {
            barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
            if (barcodeManager == null)
                return;
        }
        // Listeners are attached once per device object, and unlink removes them before dropping
        // it. The hard trigger type means scans begin from the device's trigger.
        if (scanner == null) {
            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            if (scanner == null)
                return;
            scanner.addDataListener(this);
            scanner.addStatusListener(this);
            scanner.triggerType = Scanner.TriggerType.HARD;
        }
        try {
            awaitEnable = true;
            // A failure here is ignored; the watchdog sees no ENABLED status and retries.
            scanner.enable();
        } catch (ScannerException e) {}
    }

    @Override
    public void onClosed() {
        // The whole manager is released here, not only the barcode feature.
        status = Status.STOP;
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
        }
    }

    private void message(final String msg) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(main, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onStatus(StatusData statusData) {
        StatusData.ScannerStates state = statusData.getState();
        if (state == StatusData.ScannerStates.SCANNING || state == StatusData.ScannerStates.WAITING) {
            status = Status.ENABLED;
        }
        else if (state == StatusData.ScannerStates.IDLE) {
            // Each return to idle with no read pending sets sound and vibration feedback and
            // queues the next read, so the scanner stays armed after every scan. A config failure
            // still lets the read run.
            if(scanner.isReadPending() == false) {
                try {
                    ScannerConfig config = scanner.getConfig();
                    config.scanParams.decodeAudioFeedbackMode = ScannerConfig.DecodeAudioFeedbackMode.LOCAL;
                    config.scanParams.audioStreamType = ScannerConfig.AudioStreamType.RINGER;
                    config.scanParams.decodeAudioFeedbackUri = "system/media/audio/notifications/decode-short.wav";
                    config.scanParams.decodeHapticFeedback = true;
                    scanner.setConfig(config);
                } catch (ScannerException e) {}
                try {
                    scanner.read();
                } catch (ScannerException e) {}
            }
        }
    }

    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS))
            for (ScanDataCollection.ScanData data : scanDataCollection.getScanData()) {
                String dt = data.getData();
                // Removes control characters, both quote marks, backslash and DEL, so the value
                // can sit inside a JSON string without escaping. For example, a scan of AB"1 with
                // seqNr 5 becomes {"1":{"nr":5,"scan":["AB1"]}}.
                String BARCODE_REGEX = "[\\x00-\\x1F\"\'\\\\\\x7F]";
                dt = dt.replaceAll(BARCODE_REGEX, "");
                final String tableData = "{\"1\":{\"nr\":"+seqNr+",\"scan\":[\""+dt+"\"]}}";
                // The number is captured and advanced before posting, so each saved record carries
                // its own value.
                seqNr++;
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.SafeBnkRequest("Save", "barcode.dat", tableData);
                    }
                });
            }
    }

}
