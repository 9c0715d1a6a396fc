/*
 * Asks a camera app for a picture when the screen is first created. If a bitmap comes back in the
 * result's "data" extra, it is saved as a JPEG file, and the bitmap and file path are passed
 * through deliver to the static picker. The screen finishes in every case. Subclasses can override
 * deliver to send the result elsewhere.
 */
package com.zentenia.nicl.helper

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Takes a photo with the camera app, saves it as a JPEG in the app's Pictures folder, hands the
 * bitmap and the file's path to the picker, and finishes.
 */
open class ImagePicker : AppCompatActivity() {
    interface Picker {
        fun onImagePicked(bitmap: Bitmap?, imagePath: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        try {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no EXTRA_OUTPUT in the request, a camera app returns only a small thumbnail in this
        // extra, so the saved JPEG has the thumbnail's size.
        val bitmap = data?.extras?.get("data") as? Bitmap
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && bitmap != null) {
            // The app-specific external Pictures folder needs no storage permission; when external
            // storage is unavailable, it returns null and internal filesDir is used.
            val folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
            // The name comes from the current time in milliseconds, so two captures in the same
            // millisecond would share a file.
            val file = File(folder, "IMG_${System.currentTimeMillis()}.jpg")
            // JPEG at quality 90 out of 100; use closes the stream even if compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            deliver(bitmap, file.path)
        }
        finish()
    }

    protected open fun deliver(bitmap: Bitmap?, imagePath: String?) {
        picker?.onImagePicked(bitmap, imagePath)
    }

    companion object {
        const val REQUEST_CAMERA = 7001
        /**
         * Public, so callers set it directly; it stays set across launches, and a null picker
         * drops the result.
         */
        var picker: Picker? = null
    }
}
