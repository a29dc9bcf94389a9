/* Stand-in for Zebra's EMDK (com.symbol.emdk): see EMDKManager. */
package com.symbol.emdk.barcode;

public class StatusData {
    public enum ScannerStates { IDLE, WAITING, SCANNING }

    private final ScannerStates state;

    StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }
}
