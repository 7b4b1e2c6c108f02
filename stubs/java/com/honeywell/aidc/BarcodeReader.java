// Stand-in for Honeywell's AIDC SDK (a device SDK that can't be had here): only what Scanner calls.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeReader {
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    private final List<BarcodeListener> listeners = new ArrayList<>();
    private boolean claimed;

    BarcodeReader() {}

    public void claim() throws ScannerUnavailableException {
        if (claimed) throw new ScannerUnavailableException();
        claimed = true;
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        listeners.remove(listener);
    }

    /** The device's part: a barcode read by the claimed reader goes to every listener. */
    public void read(String barcodeData) {
        if (!claimed) return;
        for (BarcodeListener listener : new ArrayList<>(listeners)) {
            listener.onBarcodeEvent(new BarcodeReadEvent(barcodeData));
        }
    }
}
