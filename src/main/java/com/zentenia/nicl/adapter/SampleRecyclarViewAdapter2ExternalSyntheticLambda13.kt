package com.zentenia.nicl.adapter

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner

// Forwards a dialog click, together with the dialog's captured state, to the adapter.
public class SampleRecyclarViewAdapter2ExternalSyntheticLambda13(
    val firstInput: EditText,
    val secondInput: EditText,
    val spinner: Spinner,
    val activity: Activity,
    val adapter: SampleRecyclarViewAdapter2,
    val dialog: Dialog,
    val thirdInput: EditText,
    val fourthInput: EditText,
    val position: Int,
    val firstValue: String,
    val secondValue: String
) : View.OnClickListener {

    /**
     * Arguments follow onDialogClick's parameter order, with the clicked view passed last.
     */
    override fun onClick(view: View) {
        SampleRecyclarViewAdapter2.onDialogClick(firstInput, secondInput, spinner, activity, adapter, dialog, thirdInput, fourthInput, position, firstValue, secondValue, view)
    }
}
