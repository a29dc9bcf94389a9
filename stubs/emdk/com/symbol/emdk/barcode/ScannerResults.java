/* Stand-in for Zebra's EMDK (com.symbol.emdk): see EMDKManager. */
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
