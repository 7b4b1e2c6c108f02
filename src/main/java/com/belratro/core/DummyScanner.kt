package com.belratro.core

/**
 * Fallback for devices without a known hardware scanner: it never reads anything, so codes are
 * typed or come from the camera scanner instead.
 */
class DummyScanner : ScannerInterface {
    override fun register(callback: (String?) -> Unit) {}

    override fun unregister() {}
}
