/*
 * Takes a photo with the device camera app and hands it to subclasses as a Base64 JPEG string.
 * capturePhoto makes an empty cache file and starts the camera with request code 1, telling it to
 * write to that file's URI. imageUri is the state shared between the two steps. onActivityResult
 * reads that URI back, recompresses the image and calls onSuccessfulImageCapture. When request
 * code 200 comes back granted, onRequestPermissionsResult starts the capture.
 */
package com.belratro.delivery

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

open class CameraAppCompatActivity : AppCompatActivity() {

    /**
     * Set by capturePhoto and read by onActivityResult once the camera app returns; null until a
     * capture has started.
     */
    private var imageUri: Uri? = null

    open fun onSuccessfulImageCapture(encoded: String) {
        // Receives the Base64-encoded JPEG; subclasses override to handle it
    }

    fun capturePhoto() {
        // The same file name is reused, so each capture replaces the previous one instead of
        // adding cache files.
        val capturedImage = File(externalCacheDir, "Image.jpg")
        if (capturedImage.exists()) {
            capturedImage.delete()
        }
        capturedImage.createNewFile()

        imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "com.belratro.delivery.provider", capturedImage)
        } else {
            Uri.fromFile(capturedImage)
        }

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

        // Request code 1 is the value onActivityResult checks before it reads the image.
        startActivityForResult(cameraIntent, 1)
    }

    // The camera app may outlive this activity, so the URI it writes to survives recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        imageUri = savedInstanceState.getParcelable("imageUri")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 200) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                capturePhoto()
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The image is read from the URI given as EXTRA_OUTPUT, not from the result intent,
            // and use closes the stream after decoding.
            val capturedImage = contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
            var encodedImage = capturedImage.toCompressedBase64()
            onSuccessfulImageCapture(encodedImage)
        }
    }

    /**
     * Quality 50 trades detail for size; Base64.DEFAULT inserts line breaks into the encoded
     * output.
     */
    fun Bitmap.toCompressedBase64(quality: Int = 50): String {
        val bos = ByteArrayOutputStream()
        this.compress(Bitmap.CompressFormat.JPEG, quality, bos)
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
    }
}
