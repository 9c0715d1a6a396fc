/*
 * Starts an external scanner app through the SCAN intent action when the screen is first created.
 * It reads the SCAN_RESULT extra from the reply, passes it to the static picker, and finishes in
 * every outcome. The picker must be registered before launch and stays registered across launches.
 * A saved state means a scan is already pending, so no second scanner is started.
 */
package com.zentenia.nicl.barcode

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Scans a barcode with a scanner app (the common SCAN intent), hands the scanned text to the
 * picker, and finishes.
 */
class scannerView : AppCompatActivity() {
    interface BarcodePicker {
        fun onBarcodePicked(barCodeData: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        try {
            startActivityForResult(Intent(SCAN_ACTION), REQUEST_SCAN)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No barcode scanner found", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
            // The scanned text is null if the reply carries no extra; on cancel or another request
            // code the picker is not called.
            picker?.onBarcodePicked(data?.getStringExtra(SCAN_RESULT))
        }
        finish()
    }

    companion object {
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        const val SCAN_RESULT = "SCAN_RESULT"
        const val REQUEST_SCAN = 7003
        /**
         * Static; with no picker registered, a scan still completes, but its text is dropped.
         */
        private var picker: BarcodePicker? = null

        fun setOnBarcodePickListener(picker: BarcodePicker) {
            this.picker = picker
        }
    }
}
