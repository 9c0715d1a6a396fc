package com.zentenia.nicl.helper

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * ImagePicker for an entry row of the add-patients form: the row's views and position go with
 * the photo.
 */
class ImagePicker2 : ImagePicker() {
    interface Picker {
        fun onImagePicked(bitmap: Bitmap?, imagePath: String?, relativeLayout: RelativeLayout, textView: TextView, imageView: ImageView, poss: Int)
    }

    override fun deliver(bitmap: Bitmap?, imagePath: String?) {
        picker?.onImagePicked(bitmap, imagePath, relativeLayout!!, textView!!, imageView!!, poss)
    }

    companion object {
        var relativeLayout: RelativeLayout? = null
        var textView: TextView? = null
        var imageView: ImageView? = null
        var poss: Int = 0
        var picker: ImagePicker2.Picker? = null
    }
}
