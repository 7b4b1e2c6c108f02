// Stand-in for Honeywell's AIDC SDK (a device SDK that can't be had here): only what Scanner calls.
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    /** The reader of the device, as the last createBarcodeReader handed it out. */
    public static BarcodeReader reader;

    private AidcManager() {}

    /** The device's service is always bound at once here. */
    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        reader = new BarcodeReader();
        return reader;
    }
}
