/* Stand-in for Zebra's EMDK (com.symbol.emdk): see EMDKManager. */
package com.symbol.emdk.barcode;

public class BarcodeManager {
    public enum DeviceIdentifier { DEFAULT }

    public Scanner getDevice(DeviceIdentifier device) {
        return new Scanner();
    }
}
