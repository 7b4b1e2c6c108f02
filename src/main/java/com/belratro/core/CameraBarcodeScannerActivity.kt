package com.belratro.core

import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Shows the camera preview in scanner_view and decodes every preview frame until one holds a
 * barcode; its text goes to CameraBarCodeScannerActivityCallbackManager and the screen closes.
 */
@Suppress("DEPRECATION")
class CameraBarcodeScannerActivity : AppCompatActivity(), SurfaceHolder.Callback {
    internal var camera: Camera? = null
    private val reader = MultiFormatReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_barcode_scanner)
        findViewById<SurfaceView>(R.id.scanner_view).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        val camera = Camera.open() ?: return
        this.camera = camera
        camera.setPreviewDisplay(findViewById<SurfaceView>(R.id.scanner_view).holder)
        camera.setPreviewCallback { data, _ -> decode(data) }
        camera.startPreview()
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    /**
     * Preview frames come in the default NV21 format, whose first width x height bytes are the
     * luminance plane the decoder reads.
     */
    private fun decode(data: ByteArray) {
        val size = camera?.parameters?.previewSize ?: return
        val source = PlanarYUVLuminanceSource(
            data, size.width, size.height, 0, 0, size.width, size.height, false
        )
        val text = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: NotFoundException) {
            return
        } finally {
            reader.reset()
        }
        CameraBarCodeScannerActivityCallbackManager.onBarcode(text)
        finish()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
