/* Stand-in for Zebra's EMDK (com.symbol.emdk): see EMDKManager. */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Collections;

public class ScanDataCollection {
    public static class ScanData {
        private final String data;

        ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData;

    ScanDataCollection(ScannerResults result, String data) {
        this.result = result;
        // Each collection holds exactly one ScanData, whereas on a device one scan can deliver
        // several.
        this.scanData = new ArrayList<>(Collections.singletonList(new ScanData(data)));
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
