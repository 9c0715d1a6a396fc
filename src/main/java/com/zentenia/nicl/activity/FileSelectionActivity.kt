/*
 * Opens the system document chooser when the screen is first created. When a document comes back,
 * it copies the bytes into a cache file named after the document's display name and passes a
 * one-item list to the listener held in the companion. The screen finishes in every outcome.
 * Because the listener is static, it must be registered before this activity starts, and it stays
 * registered across launches. Subclasses change only who receives the file, by overriding deliver.
 */
package com.zentenia.nicl.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Lets the user choose a file with the system's file chooser, copies it into the app's cache so
 * that it can be uploaded, hands it to the listener, and finishes.
 */
open class FileSelectionActivity : AppCompatActivity() {
    interface FilePicker {
        fun onFilesSelected(resultFileList: ArrayList<File>?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state means the system recreated the screen while the chooser was
        // already up, so launching again would open a second chooser; the pending result is
        // awaited instead.
        if (savedInstanceState != null) return
        try {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No file chooser found", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_FILE && resultCode == RESULT_OK && uri != null) {
            // Two documents with the same display name map to the same cache file, so a later pick
            // overwrites the earlier copy.
            val file = File(cacheDir, displayName(uri))
            // The copy runs on the main thread, and use closes both streams even if copyTo throws;
            // a null stream from the resolver throws at the !!.
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            deliver(arrayListOf(file))
        }
        // Also reached on cancel, on a foreign request code or on an empty result, so the screen
        // never stays open without a chooser.
        finish()
    }

    private fun displayName(uri: Uri): String {
        // Asks the provider for the DISPLAY_NAME column only; use closes the cursor even on the
        // early return.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        // Used when the query returns null or no row: a uri ending in "doc/42" gives "42", and a
        // uri with no path segment gives "file".
        return uri.lastPathSegment ?: "file"
    }

    protected open fun deliver(files: ArrayList<File>) {
        listener?.onFilesSelected(files)
    }

    companion object {
        const val REQUEST_FILE = 7002
        /**
         * A null listener means the file is still copied, but nobody receives it.
         */
        private var listener: FilePicker? = null

        fun setOnFilePickListener(listener: FilePicker) {
            this.listener = listener
        }
    }
}
