/*
 * Holds the dialog's input views, the dialog itself, and the row's position and client ids, and
 * hands them all, with the clicked view, to the static SampleRecyclarViewAdapter2.onDialogClick.
 */
package com.zentenia.nicl.adapter

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner

// Forwards a dialog click, together with the dialog's captured state, to the adapter.
public class LaboratoryUpdateListener(
    val etNotes: EditText,
    val etSignInNumber: EditText,
    val spinnerLaboratory: Spinner,
    val activity: Activity,
    val adapter: SampleRecyclarViewAdapter2,
    val dialog: Dialog,
    val etDrawDate: EditText,
    val etDrawTime: EditText,
    val position: Int,
    val clientId: String,
    val visitClientId: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The views themselves are passed rather than their text, so their contents at click time
        // are what is available.
        SampleRecyclarViewAdapter2.onDialogClick(etNotes, etSignInNumber, spinnerLaboratory, activity, adapter, dialog, etDrawDate, etDrawTime, position, clientId, visitClientId, view)
    }
}
