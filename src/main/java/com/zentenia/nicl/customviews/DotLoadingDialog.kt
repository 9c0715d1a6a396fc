/*
 * Builds a non-cancelable AlertDialog with a "Loading..." message and a progress bar. setContext
 * must be called before build, or the !! throws. create() does not show the dialog, so the caller
 * shows and dismisses it.
 */
package com.zentenia.nicl.customviews

import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar

/** A dialog that shows that something is loading. */
class DotLoadingDialog {
    class Builder {
        private var context: Context? = null

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun build(): AlertDialog {
            val ctx = context!!
            return AlertDialog.Builder(ctx).setMessage("Loading...").setView(ProgressBar(ctx)).setCancelable(false).create()
        }
    }
}
