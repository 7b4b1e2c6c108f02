// Stand-in for M3's scanner SDK (a device SDK that can't be had here): only what Scanner calls.
package com.m3.sdk.scannerlib;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {
    /** The device's scanner, as the last BarcodeManager opened it. */
    public static BarcodeManager current;

    private final List<BarcodeListener> listeners = new ArrayList<>();

    public BarcodeManager(Context context) {
        current = this;
    }

    public void addListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BarcodeListener listener) {
        listeners.remove(listener);
    }

    public void dismiss() {
        listeners.clear();
    }

    /** The device's part: a read barcode goes to every listener. */
    public void scan(String barcode, String codeType) {
        for (BarcodeListener listener : new ArrayList<>(listeners)) {
            listener.onBarcode(barcode);
            listener.onBarcode(barcode, codeType);
        }
    }
}
