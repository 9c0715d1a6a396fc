/*
 * Reuses the parent's chooser and copy flow but changes delivery, so that the views and index of
 * the form row that started the pick travel with the file. The listener, the three views and poss
 * are all static and are set together by setOnFilePickListener. That call must run before this
 * activity starts, or the !! on a view throws at delivery. The values persist until the next
 * registration.
 */
package com.zentenia.nicl.activity

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.io.File

/**
 * FileSelectionActivity for an entry row of the add-patients form: the row's views and position
 * go with the file.
 */
class FileSelectionActivity2 : FileSelectionActivity() {
    interface FilePicker {
        fun onFilesSelected(resultFileList: ArrayList<File>?, relativeLayout: RelativeLayout, textView: TextView, imageView: ImageView, poss: Int)
    }

    override fun deliver(files: ArrayList<File>) {
        listener?.onFilesSelected(files, relativeLayout!!, textView!!, imageView!!, poss)
    }

    companion object {
        /**
         * Separate from the parent's private listener, so registering through the parent's
         * setOnFilePickListener has no effect on this class.
         */
        private var listener: FileSelectionActivity2.FilePicker? = null
        private var relativeLayout: RelativeLayout? = null
        private var textView: TextView? = null
        private var imageView: ImageView? = null
        /**
         * Starts at 0 and keeps the last registered value between picks.
         */
        private var poss = 0

        fun setOnFilePickListener(listener: FileSelectionActivity2.FilePicker, relativeLayout: RelativeLayout, textView: TextView, imageView: ImageView, poss: Int) {
            this.listener = listener
            this.relativeLayout = relativeLayout
            this.textView = textView
            this.imageView = imageView
            this.poss = poss
        }
    }
}
