package com.belratro.core

/**
 * Hands the text that CameraBarcodeScannerActivity decodes to the screen that opened it.
 */
object CameraBarCodeScannerActivityCallbackManager {
    private var callback: ((String) -> Unit)? = null

    fun setCallback(callback: (String) -> Unit) {
        this.callback = callback
    }

    fun onBarcode(text: String) {
        callback?.invoke(text)
    }
}
