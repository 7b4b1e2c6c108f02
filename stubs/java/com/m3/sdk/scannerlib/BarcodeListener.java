// Stand-in for M3's scanner SDK (a device SDK that can't be had here): only what Scanner calls.
package com.m3.sdk.scannerlib;

public interface BarcodeListener {
    void onBarcode(String barcode);

    void onBarcode(String barcode, String codeType);

    void onGetSymbology(int symbol, int value);
}
