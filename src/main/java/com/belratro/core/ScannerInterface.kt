package com.belratro.core

/**
 * A barcode source: register hands every read barcode to the callback until unregister.
 */
interface ScannerInterface {
    fun register(callback: (String?) -> Unit)

    fun unregister()
}
