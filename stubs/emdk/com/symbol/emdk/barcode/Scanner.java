/*
 * Stand-in for Zebra's EMDK (com.symbol.emdk): see EMDKManager. The device has one scanner;
 * hardTrigger stands for a scan with its trigger.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {
    public enum TriggerType { HARD }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    /** Another app holds the scanner: none of ours is enabled, and enable fails. */
    public static boolean busy = false;

    private static Scanner enabled = null;
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private final List<DataListener> dataListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean readPending = false;
    public TriggerType triggerType;

    /** The trigger pulled over a barcode: a pending read gets the data, then the scanner is idle. */
    public static void hardTrigger(String data) {
        Scanner scanner = enabled;
        if (scanner == null || !scanner.readPending)
            return;
        scanner.readPending = false;
        // Data comes with no SCANNING status before it, unlike the EMDK, which reports SCANNING
        // while the beam is on.
        for (DataListener listener : new ArrayList<>(scanner.dataListeners))
            listener.onData(new ScanDataCollection(ScannerResults.SUCCESS, data));
        scanner.report(StatusData.ScannerStates.IDLE);
    }

    private void report(StatusData.ScannerStates state) {
        for (StatusListener listener : new ArrayList<>(statusListeners))
            listener.onStatus(new StatusData(state));
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void enable() throws ScannerException {
        if (busy) {
            enabled = null;
            throw new ScannerException();
        }
        enabled = this;
        // Listeners hear IDLE here on the caller's thread, inside enable, unlike the EMDK, which
        // calls status and data listeners on a thread of its own.
        report(StatusData.ScannerStates.IDLE);
    }

    public void disable() throws ScannerException {
        if (enabled == this)
            enabled = null;
        readPending = false;
    }

    public void release() throws ScannerException {
        disable();
    }

    public boolean isReadPending() {
        return readPending;
    }

    public ScannerConfig getConfig() throws ScannerException {
        return config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        this.config = config;
    }

    public void read() throws ScannerException {
        if (enabled != this)
            throw new ScannerException();
        readPending = true;
        report(StatusData.ScannerStates.WAITING);
    }
}
