/* Stand-in for Zebra's EMDK (com.symbol.emdk): see EMDKManager. */
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
}
